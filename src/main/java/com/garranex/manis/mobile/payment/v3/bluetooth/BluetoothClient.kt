/*
 * Opens an RFCOMM connection to a chosen device on a background thread. connect() stores the
 * device, adapter and callback, then starts ConnectThread, which creates the socket, connects it
 * and hands the open socket to the callback. The callback runs on that thread, not on the caller's
 * thread.
 */
package com.garranex.manis.mobile.payment.v3.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log

import java.io.IOException
import java.util.UUID

import kotlin.LazyThreadSafetyMode

class BluetoothClient {

  private val className = this::class.java.simpleName.replace("Activities", "Act")

  private lateinit var btAdapter: BluetoothAdapter
  // Serial Port Profile UUID
  private val myUUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  private lateinit var bluetoothDevice: BluetoothDevice

  private lateinit var manageConnectedSocket: (BluetoothSocket) -> Unit

  fun connect(device: BluetoothDevice, bluetoothAdapter: BluetoothAdapter,
    callback: (BluetoothSocket) -> Unit) {
    bluetoothDevice = device
    btAdapter = bluetoothAdapter
    manageConnectedSocket = callback
    ConnectThread().start()
  }

  inner class ConnectThread : Thread() {

    /**
     * The socket is created on first use inside run(). If creation throws, it stays null, run()
     * does nothing and the callback is never called.
     */
    private val mmSocket: BluetoothSocket? by lazy(LazyThreadSafetyMode.NONE) {
      try {
        bluetoothDevice.createRfcommSocketToServiceRecord(myUUID)
      } catch (e: IOException) {
        Log.d(className, "error ${e.message}")
        null
      }
    }

    override fun run() {

      // Discovery is stopped first because an ongoing scan slows down or disrupts a connection
      // attempt.
      btAdapter.cancelDiscovery()

      // The connected socket is handed on open; it is closed here only when connecting fails.
      mmSocket?.let { socket ->
        try {
          socket.connect()
          Log.d(className, "isConnected ${socket.isConnected}")
          manageConnectedSocket(socket)
        } catch (e: IOException) {
          Log.d(className, "error ${e.message}")
          cancel()
        }
      }
    }

    fun cancel() {
      try {
        mmSocket?.close()
      } catch (e: IOException) { }
    }
  }

}
