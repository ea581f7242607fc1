/*
 * Declares an internal class with no members, constructor parameters or behavior.
 */
package com.garranex.manis.mobile.payment.v3.bluetooth

internal class BluetoothSerial
