/*
 * Scan channel handler. onListen stores the sink and starts BleClient.scanForDevices with
 * ScanForwarders in mode 0 for results and 1 for errors, and onCancel stops the scan. Results go
 * out as DeviceScanInfo bytes, and errors go through sink.error with the code ScanFailure.
 */
package com.rensabex.hue.flutterreactiveble.channelhandlers;

import com.rensabex.hue.flutterreactiveble.ProtobufModel;
import com.rensabex.hue.flutterreactiveble.ble.BleClient;
import com.rensabex.hue.flutterreactiveble.ble.ScanInfo;

import io.flutter.plugin.common.EventChannel;

public final class ScanDevicesHandler implements EventChannel.StreamHandler {
    private final BleClient bleClient;
    private EventChannel.EventSink sink;
    private Runnable stop;

    public ScanDevicesHandler(BleClient bleClient) {
        this.bleClient = bleClient;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Must come before the scan call: when Bluetooth is not READY, the error forwarder runs
        // synchronously and reads sink.
        sink = events;
        stop = bleClient.scanForDevices(new ScanForwarder(this, 0), new ScanForwarder(this, 1));
    }

    @Override
    public void onCancel(Object arguments) {
        stop.run();
    }

    static Object sendScanInfo(ScanDevicesHandler handler, ScanInfo info) {
        // A null name becomes an empty string, because protobuf setters reject null.
        handler.sink.success(ProtobufModel.DeviceScanInfo.newBuilder().setId(info.deviceId())
                .setName(info.name() == null ? "" : info.name()).setRssi(info.rssi()).build().toByteArray());
        return null;
    }

    static Object sendError(ScanDevicesHandler handler, Throwable e) {
        handler.sink.error("ScanFailure", e.getMessage(), null);
        return null;
    }
}
