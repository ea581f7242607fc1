/*
 * Shows a bottom sheet that lists Bluetooth devices and returns the one the user taps. init() must
 * come first to supply the context and colours, show() then builds the view and adapter, and
 * setDevices() adds scan results one at a time. Every assignment to devices is pushed to the list
 * adapter. finish() only resets the title text.
 */
package com.garranex.manis.mobile.payment.v3.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.arba.R as ArbaR
import com.garranex.manis.mobile.payment.v3.adapter.AdapterDialogBluetooth

import kotlin.properties.Delegates

class BluetoothDialog {

  private val className = this::class.java.simpleName.replace("Activities", "Act")

  //region properties
  private lateinit var dialog: BottomSheetDialog
  lateinit var context: Context
  lateinit var colors: Array<String>
  lateinit var fonts: HashMap<String, Typeface>
  private lateinit var view: View
  //endregion

  fun getClassName(): String = className

  /**
   * The observer looks up the list inside view, so assigning devices before show() fails on the
   * uninitialised view.
   */
  var devices: ArrayList<BluetoothDevice> by Delegates.observable(arrayListOf()) { _, _, newValue ->
    (view.findViewById<RecyclerView>(ArbaR.id.rvList).adapter as AdapterDialogBluetooth).setData(newValue)
  }

  fun init(context: Context, options: HashMap<String, Any>): BluetoothDialog {
    this.context = context
    // These are unchecked casts: the options map must hold an Array<String> under colors and a
    // HashMap<String, Typeface> under fonts, and a value of another type makes the cast throw.
    colors = options["colors"] as Array<String>
    fonts = options["fonts"] as HashMap<String, Typeface>
    return this
  }

  fun show(callback: (BluetoothDevice) -> Unit) {

    dialog = BottomSheetDialog(context)
    view = LayoutInflater.from(context)
      .inflate(R.layout.v3_dialog_bluetooth, null, false)

    val clTitle = view.findViewById<ConstraintLayout>(R.id.clTitle)
    val tvTitle = view.findViewById<TextView>(ArbaR.id.tvTitle)
    val ivClose = view.findViewById<ImageView>(ArbaR.id.ivClose)
    val rvList = view.findViewById<RecyclerView>(ArbaR.id.rvList)

    rvList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    val adapter = AdapterDialogBluetooth(context, devices) { bluetoothDevice ->
      dialog.dismiss()
      callback.invoke(bluetoothDevice)
    }
    rvList.adapter = adapter

    clTitle.setBackgroundColor(Color.parseColor(colors[0]))

    dialog.setContentView(view)

    // Colour 0 is transparent, so this clears the sheet container's own background and only the
    // inflated layout shows.
    dialog.window!!.findViewById<FrameLayout>(R.id.design_bottom_sheet).setBackgroundColor(0)

    dialog.setCanceledOnTouchOutside(false)
    dialog.show()

    ivClose.setOnClickListener {
      dialog.dismiss()
    }
  }

  fun setDevices(bluetoothDevice: BluetoothDevice) {
    // Devices are matched by address, so a device reported twice during one scan appears only
    // once; a duplicate returns before the list is refreshed.
    if (devices.size == 0) devices.add(bluetoothDevice)
    else {
      for (device in devices) {
        if (device.address == bluetoothDevice.address) return
      }
      devices.add(bluetoothDevice)
    }
    // Reassigning the same list fires the observer, which refreshes the adapter; the in-place add
    // alone would not do this.
    devices = devices
  }

  fun dismiss() {
    dialog.dismiss()
  }

  fun finish() {
    view.findViewById<TextView>(ArbaR.id.tvTitle).text = context.getString(R.string.v3_dialog_bluetooth_title)
  }
}
