/*
 * Runs Bluetooth device discovery for a caller: search() registers a broadcast receiver, restarts
 * discovery and reports each found device and the end of the run through one callback. The
 * receiver stays registered from search() until the finished broadcast arrives or discovery fails
 * to start. The callback must be set by search() before any broadcast reaches the receiver.
 */
package com.garranex.manis.mobile.payment.v3.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class Bluetooth(val context: Context) {

  lateinit var callback: (String, BluetoothDevice?) -> Unit

  var bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

  /**
   * Set when search() cancels a running discovery, so the finished broadcast of that old run is ignored.
   */
  private var skipFinished = false

  private val foundedDevices = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent == null) return

      if (intent.action == BluetoothDevice.ACTION_FOUND) {
        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        callback(BluetoothDevice.ACTION_FOUND, device)
      } else if(intent.action == BluetoothAdapter.ACTION_DISCOVERY_FINISHED) {
        // A finished broadcast from the cancelled earlier run is consumed once here, so the caller
        // sees only the end of its own run and the receiver stays registered.
        if (skipFinished) {
          skipFinished = false
          return
        }
        callback(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null)
        unRegisterReceiverBluetooth()
      }
    }
  }

  fun isEnabled(): Boolean = bluetoothAdapter.isEnabled

  fun turnOn() {
    val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    context.startActivity(intent)
  }

  fun search(cb: (String, BluetoothDevice?) -> Unit): Boolean {
    callback = cb
    registerReceiverBluetooth()

    // This is read before cancelling, because cancelDiscovery() is what produces the finished
    // broadcast that must later be skipped.
    skipFinished = bluetoothAdapter.isDiscovering
    if (bluetoothAdapter.isDiscovering)  {
      bluetoothAdapter.cancelDiscovery()
    }

    var isStartSuccess = bluetoothAdapter.startDiscovery()
    if (!isStartSuccess) unRegisterReceiverBluetooth()

    return isStartSuccess
  }

  private fun registerReceiverBluetooth() {
    val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    context.registerReceiver(foundedDevices, filter)
  }

  private fun unRegisterReceiverBluetooth() {
    context.unregisterReceiver(foundedDevices)
  }
}
