package com.rensabex.hue.flutterreactiveble.channelhandlers;

import com.rensabex.hue.flutterreactiveble.ble.BleStatus;

import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.functions.Function1;

/**
 * Forwards one notification to BleStatusHandler through the sink. The argument must be a BleStatus
 * when f is 0 and a Throwable otherwise.
 */
public final class StatusForwarder implements Function1 {
    public final int f;
    public final EventChannel.EventSink g;

    public StatusForwarder(EventChannel.EventSink sink, int i) {
        f = i;
        g = sink;
    }

    @Override
    public final Object invoke(Object o) {
        // f selects which status callback this instance forwards to
        switch (f) {
            case 0:
                return BleStatusHandler.b(g, (BleStatus) o);
            default:
                return BleStatusHandler.c(g, (Throwable) o);
        }
    }
}
