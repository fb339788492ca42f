/*
 * Flutter plugin entry point that wires one BleClient to three event channels, for adapter status,
 * scan results and characteristic updates. All three handlers share that client, and each handler
 * starts its BLE work only when the Dart side listens and stops it on cancel.
 */
package com.rensabex.hue.flutterreactiveble;

import com.rensabex.hue.flutterreactiveble.ble.BleClient;
import com.rensabex.hue.flutterreactiveble.channelhandlers.BleStatusHandler;
import com.rensabex.hue.flutterreactiveble.channelhandlers.CharNotificationHandler;
import com.rensabex.hue.flutterreactiveble.channelhandlers.ScanDevicesHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

public final class ReactiveBlePlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        BleClient bleClient = new BleClient(binding.getApplicationContext());
        BinaryMessenger messenger = binding.getBinaryMessenger();
        // The channel names are "flutter_reactive_ble_" plus status, scan or char_update; AppTest
        // looks the handlers up by exactly these names.
        new EventChannel(messenger, "flutter_reactive_ble_status").setStreamHandler(new BleStatusHandler(bleClient));
        new EventChannel(messenger, "flutter_reactive_ble_scan").setStreamHandler(new ScanDevicesHandler(bleClient));
        new EventChannel(messenger, "flutter_reactive_ble_char_update").setStreamHandler(new CharNotificationHandler(bleClient));
    }
}
