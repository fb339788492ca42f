/*
 * Wraps Android Bluetooth for the plugin: adapter state, LE scanning and notifications from one
 * GATT characteristic. Each public method takes a data callback and an error callback as
 * Function1, starts the work, and returns a Runnable that undoes it (unregister the receiver, stop
 * the scan, close the GATT). When setup fails it calls the error callback synchronously and
 * returns a no-op Runnable, so callers can always run what they get back. The status is derived
 * from the adapter on every query and never cached.
 */
package com.rensabex.hue.flutterreactiveble.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

import kotlin.jvm.functions.Function1;

public final class BleClient {
    /**
     * Descriptor that onServicesDiscovered writes with ENABLE_NOTIFICATION_VALUE so the remote
     * side starts sending notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;

    public BleClient(Context context) {
        this.context = context;
    }

    /**
     * Looked up on every call; null when there is no BluetoothManager or it has no adapter.
     */
    private BluetoothAdapter adapter() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * UNSUPPORTED without an adapter, otherwise READY or POWERED_OFF from isEnabled; e.g. an
     * adapter that exists but is disabled gives POWERED_OFF.
     */
    private BleStatus status() {
        BluetoothAdapter adapter = adapter();
        return adapter == null ? BleStatus.UNSUPPORTED : adapter.isEnabled() ? BleStatus.READY : BleStatus.POWERED_OFF;
    }

    public Runnable observeBleStatus(Function1 onStatus, Function1 onError) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Ignores the intent's extras and re-reads the adapter, so every broadcast
                // re-sends the full current status.
                onStatus.invoke(status());
            }
        };
        // The current status goes out before the receiver is registered, so a listener gets one
        // event at once and then one per ACTION_STATE_CHANGED broadcast; AppTest expects [2, 1]
        // after one change. If either step throws, onError gets the exception.
        try {
            onStatus.invoke(status());
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            return () -> context.unregisterReceiver(receiver);
        } catch (RuntimeException e) {
            onError.invoke(e);
            return () -> { };
        }
    }

    public Runnable scanForDevices(Function1 onScan, Function1 onError) {
        // Scanning needs READY; otherwise the error names the current status, e.g. "Bluetooth is
        // POWERED_OFF", and no scan starts.
        if (status() != BleStatus.READY) {
            onError.invoke(new IllegalStateException("Bluetooth is " + status()));
            return () -> { };
        }
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // getName can be null for an unnamed device; ScanDevicesHandler turns that into an
                // empty string.
                onScan.invoke(new ScanInfo(result.getDevice().getAddress(), result.getDevice().getName(), result.getRssi()));
            }

            @Override
            public void onScanFailed(int errorCode) {
                onError.invoke(new IllegalStateException("Scan failed: " + errorCode));
            }
        };
        // Results keep arriving until the returned Runnable stops the scan with this same callback
        // instance.
        scanner.startScan(callback);
        return () -> scanner.stopScan(callback);
    }

    public Runnable setupNotification(String deviceId, String serviceUuid, String characteristicUuid,
                                      Function1 onValue, Function1 onError) {
        // Flow: connect, discover services on STATE_CONNECTED, enable notification on the
        // characteristic, then forward each changed value as raw bytes. A disconnect at any point
        // is reported through onError.
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Reported as an error only; the GATT object is released when the returned
                    // Runnable runs.
                    onError.invoke(new IllegalStateException("Disconnected from " + deviceId));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // UUID.fromString throws IllegalArgumentException on a malformed string; this runs
                // inside the GATT callback, outside the try below.
                BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
                BluetoothGattCharacteristic characteristic =
                        service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
                // A missing service, a missing characteristic and a refused local enable all end
                // in the same error.
                if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                    onError.invoke(new IllegalStateException("No notification from " + characteristicUuid));
                } else if (characteristic.getDescriptor(CLIENT_CONFIG) != null) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                onValue.invoke(characteristic.getValue());
            }
        };
        try {
            // connectGatt runs now, when the method reference is bound, and the Runnable closes
            // that GATT. A null adapter, an invalid address or a null GATT throws a
            // RuntimeException here, which goes to onError.
            return adapter().getRemoteDevice(deviceId).connectGatt(context, false, callback)::close;
        } catch (RuntimeException e) {
            onError.invoke(e);
            return () -> { };
        }
    }
}
