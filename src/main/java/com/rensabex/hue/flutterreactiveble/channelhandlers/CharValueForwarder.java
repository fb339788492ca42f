package com.rensabex.hue.flutterreactiveble.channelhandlers;

import com.rensabex.hue.flutterreactiveble.ProtobufModel;

import kotlin.jvm.functions.Function1;

public final class CharValueForwarder implements Function1 {
    public final int f;
    public final ProtobufModel.NotifyCharacteristicRequest g;
    public final CharNotificationHandler h;

    /**
     * Parameter order picks the mode. (request, handler) fixes f at 1, which forwards errors. The
     * other constructor fixes f at 0, which forwards data.
     */
    public CharValueForwarder(ProtobufModel.NotifyCharacteristicRequest g, CharNotificationHandler h) {
        f = 1;
        this.g = g;
        this.h = h;
    }

    @Override
    public final Object invoke(Object o) {
        // 0 forwards notification data, anything else forwards an error
        switch (f) {
            case 0:
                {
                    byte[] bs = (byte[]) o;
                    return CharNotificationHandler.d(h, g, bs);
                }
            default:
                {
                    Throwable e = (Throwable) o;
                    return CharNotificationHandler.c(g, h, e);
                }
        }
    }

    /**
     * The (handler, request) order fixes f at 0, so invoke expects a byte array here.
     */
    public CharValueForwarder(CharNotificationHandler h, ProtobufModel.NotifyCharacteristicRequest g) {
        f = 0;
        this.h = h;
        this.g = g;
    }
}
