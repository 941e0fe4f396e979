/*
 * Callbacks for connection, phone Bluetooth disabled, incoming bytes and disconnection.
 */
package com.bluetooth;

public interface BleManagerCB {

    void BleConnected();
    void BlePhoneBTIsDisabled();
    void BleBecomeDisable();
    void BleReceivedData(byte[] data);
    void BleDidDisconnected();
}
