/*
 * Lets the user pick a bonded Bluetooth printer, connect to it, send test output and turn
 * auto-connect on or off. The auto flag and printer address are kept in sharedPreferences. When
 * auto mode is stored, onCreate skips all setup: it connects a new serial for ActivitiesHome to
 * the saved address and opens Home. Otherwise it runs objectsDefault, objectsStylish and
 * objectsAction in that order, and later steps rely on state set by earlier ones.
 * objectsDeclaration sets objectsDefaults, bluetoothSerial and jsonMParameter before the list,
 * styling and click handlers use them. The companion fields are static, so they outlive any one
 * instance of the screen.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.bluetooth.BluetoothSerial
import com.garranex.manis.mobile.payment.bluetooth.BluetoothSerialListener
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesPrinter
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults

import org.json.JSONObject

import java.util.Locale

class ActivitiesPrinter : ActivitiesMaster() {
  /**
   * Assigned only in objectsDefaultJson, so it stays uninitialised in auto mode, and reading it
   * there would throw.
   */
  lateinit var data: JSONObject

  companion object {
    lateinit var activity: AppCompatActivity
    /**
     * Set only in objectsDeclaration, so in auto mode it keeps its earlier value, which is null on
     * a first launch.
     */
    var bluetoothSerial: BluetoothSerial? = null
    var isActive = false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activities_printer)

    // In auto mode the setup chain is skipped, so the intent data is not parsed. Home's serial
    // connects to the stored printer address (Print falls back to it) before Home is opened.
    if (sharedPreferences.getPreferences("bluetooth_auto") == "true") {
      activity = this
      findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
      findViewById<TextView>(R.id.tvDescription).visibility = View.GONE
      (findViewById<CheckBox>(R.id.chkAuto).parent as FrameLayout).visibility = View.GONE
      ActivitiesHome.bluetoothSerial = BluetoothSerial(this)
      // The empty listener ignores every state change, and Home is started without waiting for the
      // connection.
      ActivitiesHome.bluetoothSerial!!.connect(sharedPreferences.getPreferences("bluetooth_address"), false, object : BluetoothSerialListener {
        override fun state(state: String?) {}
      })
      startActivity(Intent(this, ActivitiesHome::class.java))
    } else {
      // objectsDefault must run first, because objectsStylishBackground calls objectsDefaults,
      // which objectsDeclaration creates.
      objectsDefault()
      objectsStylish()
      objectsAction()
    }
  }

  private fun objectsDefault() {
    objectsDefaultJson()
    objectsDefaultToolbar()
    objectsDefaultDescription()
    objectsDefaultBluetoothAuto()
    objectsDefaultListItem()
  }

  private fun objectsDeclaration() {
    bluetoothSerial = BluetoothSerial(this)
    activity = this
    isActive = true

    // Example: "ActivitiesPrinter" is lowercased to "activitiesprinter" and becomes "act_printer".
    className = javaClass.simpleName.lowercase(Locale.getDefault()).replace("activities", "act_")

    jsonMParameter.put("className", className)
    objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
  }

  private fun objectsDefaultJson() {
    // Needs a "data" extra holding JSON with string fields "mParameter" (itself JSON) and
    // "mTitle". A missing extra throws here through the !!.
    data = JSONObject(intent.getStringExtra("data")!!)
    jsonMParameter = JSONObject(data.getString("mParameter"))
    // Runs after jsonMParameter is replaced, so className is added to the parameters that came
    // from the intent.
    objectsDeclaration()
  }

  private fun objectsDefaultToolbar() {
    findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
    findViewById<Toolbar>(R.id.toolbar).contentInsetStartWithNavigation = 0
    findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.app_name)
    findViewById<TextView>(R.id.toolbarSubTitle).text = data.getString("mTitle")
  }

  private fun objectsDefaultDescription() {
    objectsDefaults.Description(findViewById(R.id.tvDescription))
  }

  private fun objectsDefaultBluetoothAuto() {
    if (sharedPreferences.getPreferences("bluetooth_auto") == "true") {
      findViewById<CheckBox>(R.id.chkAuto).isChecked = true
    }
  }

  private fun objectsDefaultListItem() {
    // When Bluetooth is off, the list gets no adapter and shows nothing.
    if (bluetoothSerial!!.isEnabled) {
      val data = bluetoothSerial!!.listBondedDevices()

      findViewById<ListView>(R.id.listItem).setDivider(null)
      findViewById<ListView>(R.id.listItem).adapter =
        AdapterActivitiesPrinter(this, data, object : AdapterListener {
          override fun result(result: JSONObject) {
            // A first tap connects to the chosen device. Once a connection exists, a tap on any
            // row sends the barcode test instead of connecting.
            if (!bluetoothSerial!!.isConnected) {
              bluetoothSerial!!.connect(
                result.getString("address"),
                false,
                object : BluetoothSerialListener {
                  override fun state(state: String?) {
                    // On connect it closes the existing Home instance, if there is one, and saves
                    // the address that auto mode and the checkbox depend on. It then sends the
                    // test print.
                    if (state == "STATE_CONNECTED") {
                      ActivitiesHome.activity?.finish()
                      sharedPreferences.setPreferences(
                        "bluetooth_address",
                        result.getString("address")
                      )
                      testPrint()
                    }
                  }
                })

            } else {
              testBarcode()
            }
          }
        })
    }
  }

  fun testPrint() {
    // ESC a 1: centre alignment
    val byte = byteArrayOf(0x1B, 0x61, 0x01)
    bluetoothSerial!!.writeBytes(byte)
    bluetoothSerial!!.write("====TEST PRINT===" + "\n\n")
    // With the serial connected, this goes through onBackPressed and opens Home.
    onBackPressed()
  }

  fun testBarcode() {
    val byte = "1234567890".toByteArray()
    // Sent as a fixed prefix, followed by the digit bytes without any terminator.
    val byterBcode = byteArrayOf(0x1D, 0x6B, 0x0F)
    bluetoothSerial!!.writeBytes(byterBcode)
    bluetoothSerial!!.writeBytes(byte)
  }


  private fun objectsStylish() {
    // statusBarColor exists only from API 21.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.statusBarColor = Color.parseColor(color[2])
    }
    objectsStylishBackground()
    objectsStylishToolbar()
    objectsStylishOthers()
  }

  private fun objectsStylishBackground() {
    objectsDefaults.background(findViewById<FrameLayout>(R.id.background))
  }

  private fun objectsStylishToolbar() {
    findViewById<Toolbar>(R.id.toolbar)
      .setBackgroundColor(Color.parseColor(color[0]))
    findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[2]
    findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[2]
    findViewById<TextView>(R.id.tvDescription).typeface = fontContinuum[2]
  }

  private fun objectsStylishOthers() {
    findViewById<CheckBox>(R.id.chkAuto)
      .typeface = fontContinuum[2]
  }

  private fun objectsAction() {
    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        onBackPressed()
      }
    })

    findViewById<CheckBox>(R.id.chkAuto)
      .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
          // Auto mode can be enabled only after an address has been saved, and an empty string
          // means none. Unchecking the box in the else branch fires this listener again with
          // false. That pass reaches the else branch again, and since the box is already
          // unchecked, no further change follows.
          if (sharedPreferences.getPreferences("bluetooth_address") != "") {
            when (isChecked) {
              true -> {
                sharedPreferences.setPreferences("bluetooth_auto", "true")
              }
              false -> {
                sharedPreferences.setPreferences("bluetooth_auto", "false")
              }
            }
          } else {
            findViewById<CheckBox>(R.id.chkAuto).isChecked = false
          }
        }
      })
  }

  override fun onBackPressed() {
    // isConnected is nullable here, and a null serial is handled the same way as a disconnected
    // one.
    when (bluetoothSerial?.isConnected) {
      true -> {
        // Home is opened on top, and this activity is not finished.
        startActivity(Intent(this, ActivitiesHome::class.java))
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
      }
      false -> {
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
      }
      else -> {
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
      }
    }
  }
}
