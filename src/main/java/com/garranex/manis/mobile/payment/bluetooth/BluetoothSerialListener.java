package com.garranex.manis.mobile.payment.bluetooth;

/**
 * Told the connection state of a BluetoothSerial ("STATE_CONNECTING", "STATE_CONNECTED",
 * "STATE_NONE"), on the main thread.
 */
public interface BluetoothSerialListener {
    void state(String state);
}
