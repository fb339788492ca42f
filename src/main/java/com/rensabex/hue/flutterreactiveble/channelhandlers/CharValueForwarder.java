/*
 * Function1 adapter that BleClient calls for one notification stream. It routes the argument,
 * together with the request, to CharNotificationHandler's static senders, so every event carries
 * the requested characteristic address.
 */
package com.rensabex.hue.flutterreactiveble.channelhandlers;

import com.rensabex.hue.flutterreactiveble.ProtobufModel;

import kotlin.jvm.functions.Function1;

public final class CharValueForwarder implements Function1 {
    /**
     * Fixed by whichever constructor ran; nothing changes it afterwards.
     */
    public final int mode;
    /**
     * Passed through unchanged into every sent event.
     */
    public final ProtobufModel.NotifyCharacteristicRequest request;
    public final CharNotificationHandler handler;

    /**
     * Parameter order picks the mode. (request, handler) fixes mode at 1, which forwards errors. The
     * other constructor fixes mode at 0, which forwards data.
     */
    public CharValueForwarder(ProtobufModel.NotifyCharacteristicRequest request, CharNotificationHandler handler) {
        mode = 1;
        this.request = request;
        this.handler = handler;
    }

    @Override
    public final Object invoke(Object o) {
        // 0 forwards notification data, anything else forwards an error
        switch (mode) {
            case 0:
                // An argument of the wrong type fails this cast with a ClassCastException.
                return CharNotificationHandler.sendValue(handler, request, (byte[]) o);
            default:
                return CharNotificationHandler.sendFailure(request, handler, (Throwable) o);
        }
    }

    /**
     * The (handler, request) order fixes mode at 0, so invoke expects a byte array here.
     */
    public CharValueForwarder(CharNotificationHandler handler, ProtobufModel.NotifyCharacteristicRequest request) {
        mode = 0;
        this.handler = handler;
        this.request = request;
    }
}
