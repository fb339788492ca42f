// Stand-in for Flutter's messenger: keeps each channel's handler for Dart's part.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Flutter's BinaryMessenger interface, this class sends and receives no messages; it only
 * records stream handlers by channel name.
 */
public class BinaryMessenger {
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
}
