/*
 * Callbacks for scan results with name and signal strength, found characteristics, reads and
 * writes.
 */
package com.bluetooth;

public interface BleCallbacks {
    void BleScanResult(String bleName, int rssi);
    void BleFoundCharacteristic();
    void BleReadResult();
    void BleWriteResult();
}
