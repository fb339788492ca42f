package com.rensabex.hue.flutterreactiveble.channelhandlers;

import com.rensabex.hue.flutterreactiveble.ble.ScanInfo;

import kotlin.jvm.functions.Function1;

/**
 * The argument must match f: a ScanInfo when f is 0, and a Throwable for any other value.
 * Otherwise the cast fails.
 */
public final class ScanForwarder implements Function1 {
    public final int f;
    public final ScanDevicesHandler g;

    public ScanForwarder(ScanDevicesHandler handler, int i) {
        f = i;
        g = handler;
    }

    @Override
    public final Object invoke(Object o) {
        // f selects between scan results and scan errors
        switch (f) {
            case 0:
                return ScanDevicesHandler.a(g, (ScanInfo) o);
            default:
                return ScanDevicesHandler.b(g, (Throwable) o);
        }
    }
}
