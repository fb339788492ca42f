/*
 * Sent by ordinal, so the order fixes the wire values: UNSUPPORTED 0, POWERED_OFF 1, READY 2.
 */
package com.rensabex.hue.flutterreactiveble.ble;

public enum BleStatus {
    UNSUPPORTED,
    POWERED_OFF,
    READY
}
