/*
 * Function1 adapter that BleClient calls with scan results (mode 0) or scan errors (any other
 * mode), forwarding each to ScanDevicesHandler's static senders.
 */
package com.rensabex.hue.flutterreactiveble.channelhandlers;

import com.rensabex.hue.flutterreactiveble.ble.ScanInfo;

import kotlin.jvm.functions.Function1;

/**
 * The argument must match mode: a ScanInfo when mode is 0, and a Throwable for any other value.
 * Otherwise the cast fails.
 */
public final class ScanForwarder implements Function1 {
    public final int mode;
    /**
     * The sink is read through the handler at call time, so a forwarder always uses the sink from
     * the latest onListen.
     */
    public final ScanDevicesHandler handler;

    public ScanForwarder(ScanDevicesHandler handler, int mode) {
        this.mode = mode;
        this.handler = handler;
    }

    @Override
    public final Object invoke(Object o) {
        // mode selects between scan results and scan errors
        switch (mode) {
            case 0:
                return ScanDevicesHandler.sendScanInfo(handler, (ScanInfo) o);
            default:
                return ScanDevicesHandler.sendError(handler, (Throwable) o);
        }
    }
}
