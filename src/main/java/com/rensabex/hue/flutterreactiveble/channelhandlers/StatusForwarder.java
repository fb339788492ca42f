/*
 * Function1 adapter that holds one EventSink; BleClient calls it with a status or an error, and it
 * delegates to BleStatusHandler's static senders.
 */
package com.rensabex.hue.flutterreactiveble.channelhandlers;

import com.rensabex.hue.flutterreactiveble.ble.BleStatus;

import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.functions.Function1;

/**
 * Forwards one notification to BleStatusHandler through the sink. The argument must be a BleStatus
 * when mode is 0 and a Throwable otherwise.
 */
public final class StatusForwarder implements Function1 {
    public final int mode;
    /**
     * Captured at construction, so events go to the sink from that onListen and never to a later
     * one.
     */
    public final EventChannel.EventSink sink;

    public StatusForwarder(EventChannel.EventSink sink, int mode) {
        this.mode = mode;
        this.sink = sink;
    }

    @Override
    public final Object invoke(Object o) {
        // mode selects which status callback this instance forwards to
        switch (mode) {
            case 0:
                return BleStatusHandler.sendStatus(sink, (BleStatus) o);
            default:
                return BleStatusHandler.sendError(sink, (Throwable) o);
        }
    }
}
