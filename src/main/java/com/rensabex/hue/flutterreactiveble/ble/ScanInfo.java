/*
 * One scan hit: device address, name (null when unnamed) and RSSI.
 */
package com.rensabex.hue.flutterreactiveble.ble;

public record ScanInfo(String deviceId, String name, int rssi) {
}
