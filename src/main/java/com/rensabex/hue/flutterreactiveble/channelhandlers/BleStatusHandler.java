/*
 * Status channel handler. On listen it starts BleClient.observeBleStatus with two StatusForwarders
 * bound to the sink, mode 0 for statuses and 1 for errors, and on cancel it runs the returned
 * Runnable. Statuses go out as BleStatusInfo bytes carrying the enum ordinal, and errors go
 * through sink.error with the code ObserveBleStatusFailure.
 */
package com.rensabex.hue.flutterreactiveble.channelhandlers;

import com.rensabex.hue.flutterreactiveble.ProtobufModel;
import com.rensabex.hue.flutterreactiveble.ble.BleClient;
import com.rensabex.hue.flutterreactiveble.ble.BleStatus;

import io.flutter.plugin.common.EventChannel;

public final class BleStatusHandler implements EventChannel.StreamHandler {
    private final BleClient bleClient;
    private Runnable stop;

    public BleStatusHandler(BleClient bleClient) {
        this.bleClient = bleClient;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        stop = bleClient.observeBleStatus(new StatusForwarder(events, 0), new StatusForwarder(events, 1));
    }

    @Override
    public void onCancel(Object arguments) {
        // Runs the Runnable from the latest onListen, which unregisters its receiver.
        stop.run();
    }

    static Object sendStatus(EventChannel.EventSink sink, BleStatus status) {
        sink.success(ProtobufModel.BleStatusInfo.newBuilder().setStatus(status.ordinal()).build().toByteArray());
        return null;
    }

    static Object sendError(EventChannel.EventSink sink, Throwable e) {
        sink.error("ObserveBleStatusFailure", e.getMessage(), null);
        return null;
    }
}
