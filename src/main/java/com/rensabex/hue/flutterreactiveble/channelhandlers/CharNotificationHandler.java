/*
 * Characteristic-update channel handler. onListen decodes a NotifyCharacteristicRequest from the
 * listen arguments, asks BleClient for notifications at its address, and passes
 * CharValueForwarders built as (this, request) for values and (request, this) for failures. Values
 * and failures both go out through sink.success as CharacteristicValueInfo bytes that echo the
 * requested address; only an undecodable request uses sink.error.
 */
package com.rensabex.hue.flutterreactiveble.channelhandlers;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.rensabex.hue.flutterreactiveble.ProtobufModel;
import com.rensabex.hue.flutterreactiveble.ble.BleClient;

import io.flutter.plugin.common.EventChannel;

public final class CharNotificationHandler implements EventChannel.StreamHandler {
    private final BleClient bleClient;
    private EventChannel.EventSink sink;
    /**
     * Starts as a no-op so onCancel still works when onListen failed before setting it.
     */
    private Runnable stop = () -> { };

    public CharNotificationHandler(BleClient bleClient) {
        this.bleClient = bleClient;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Must be set before setupNotification, whose error path can call send synchronously.
        sink = events;
        try {
            ProtobufModel.NotifyCharacteristicRequest request = ProtobufModel.NotifyCharacteristicRequest.parseFrom((byte[]) arguments);
            ProtobufModel.CharacteristicAddress address = request.getCharacteristic();
            stop = bleClient.setupNotification(address.getDeviceId(), address.getServiceUuid(),
                    address.getCharacteristicUuid(), new CharValueForwarder(this, request), new CharValueForwarder(request, this));
        } catch (InvalidProtocolBufferException e) {
            events.error("NotifyCharacteristicFailure", e.getMessage(), null);
        }
    }

    @Override
    public void onCancel(Object arguments) {
        stop.run();
    }

    static Object sendValue(CharNotificationHandler handler, ProtobufModel.NotifyCharacteristicRequest request, byte[] value) {
        return handler.send(request, ProtobufModel.CharacteristicValueInfo.newBuilder().setValue(ByteString.copyFrom(value)));
    }

    static Object sendFailure(ProtobufModel.NotifyCharacteristicRequest request, CharNotificationHandler handler, Throwable e) {
        // String.valueOf turns a null message into the text "null", because protobuf string
        // setters reject null.
        return handler.send(request, ProtobufModel.CharacteristicValueInfo.newBuilder().setFailure(String.valueOf(e.getMessage())));
    }

    private Object send(ProtobufModel.NotifyCharacteristicRequest request, ProtobufModel.CharacteristicValueInfo.Builder info) {
        // Every event carries the characteristic address from the request, so the Dart side can
        // tell which subscription it belongs to.
        sink.success(info.setCharacteristic(request.getCharacteristic()).build().toByteArray());
        return null;
    }
}
