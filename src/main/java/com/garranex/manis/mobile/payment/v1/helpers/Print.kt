/*
 * Formats receipt text from JSON arrays and writes it to a Bluetooth serial connection held in the
 * companion object. init takes the printer screen's connection when it has one, else the home
 * screen's. It must run before any print method, since each one dereferences bluetoothSerial with
 * !!. header and footer write one string per line. body and execute lay out key/value pairs in
 * aligned columns by padding keys with spaces and cutting them to a shared width.
 */
package com.garranex.manis.mobile.payment.v1.helpers

import android.content.Context

import com.garranex.manis.mobile.payment.bluetooth.BluetoothSerial
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesPrinter

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Print {
  val context: Context
  /**
   * Key column width for execute. It only grows, and it is kept across execute calls on the same
   * instance.
   */
  private var keyLimit: Int

  constructor(context: Context) {
    this.context = context

    keyLimit = 0
  }

  @Throws(JSONException::class)
  fun header(header: JSONArray) {
    var text = ""

    bluetoothSerial!!.writeBytes(byteArrayOf())

    for (x in 0 until header.length()) {
      text = header.getString(x)
      bluetoothSerial!!.write(text + "\n")
    }

    bluetoothSerial!!.write("")
  }

  @Throws(JSONException::class)
  fun body(body: JSONArray) {
    var maxKey = 0
    var dataKey: JSONObject
    var key: String
    var value: String
    var text = ""

    // longest key that has a value, used to align the values
    for (x in 0 until body.length()) {
      dataKey = body.getJSONObject(x)
      key = dataKey.getString("key")

      if (key.length > maxKey) {
        value = dataKey.getString("value")
        if (value.length > 0) {
          maxKey = key.length
        }
      }
    }

    for (x in 0 until body.length()) {
      dataKey = body.getJSONObject(x)
      key = dataKey.getString("key")

      if (key.length > 0) {
        value = dataKey.getString("value")
        if (value.length > 0) {
          // Twenty-five spaces of padding are then cut to maxKey. With keys "Total" (5) and "Fee",
          // the "Fee" row prints as "Fee   : 100".
          key += "                         "
          value = ": " + dataKey.getString("value")
          text += (key.substring(0, maxKey) + " " + value + "\n")
        } else {
          // A key with an empty value prints alone as a heading line, and an empty key prints a
          // blank line.
          key += "\n"
          text += key
        }
      } else {
        text += "\n"
      }
    }

    
    bluetoothSerial!!.writeBytes(byteArrayOf())
    bluetoothSerial!!.write(text)
  }

  @Throws(JSONException::class)
  fun footer(footer: JSONArray) {
    var text = ""

    bluetoothSerial!!.writeBytes(byteArrayOf())
    bluetoothSerial!!.write("")

    for (x in 0 until footer.length()) {
      text = footer.getString(x)
      bluetoothSerial!!.write(text + "\n")
    }
  }

  @Throws(JSONException::class)
  fun execute(collection: JSONArray) {
    var dataKey: JSONObject
    var line: String
    var tempKey: String
    var keySpace: String
    var value: String

    for (x in 0 until collection.length()) {
      dataKey = collection.getJSONObject(x)
      tempKey = dataKey.getString("key")

      if (tempKey.length > keyLimit) {
        // The width is one more than the key, so keys "Amount" and "Fee" give 7, and lines "Amount
        // : 5" and "Fee    : 2". A later key of length 7 is not greater than 7, so it prints with
        // no space before the colon.
        keyLimit = tempKey.length + 1
      }
    }

    line = ""
    for (x in 0 until collection.length()) {
      dataKey = collection.getJSONObject(x)
      keySpace = dataKey.getString("key") + "                         "
      value =  ": " + dataKey.getString("value")
      line += keySpace.substring(0, keyLimit) + value + "\n"
    }

    bluetoothSerial!!.write(line)
  }

  companion object {
    /**
     * One connection shared by all instances; each init call replaces it.
     */
    var bluetoothSerial: BluetoothSerial? = null
    fun init(context: Context): Print {
      bluetoothSerial = if (ActivitiesPrinter.bluetoothSerial != null) ActivitiesPrinter.bluetoothSerial else ActivitiesHome.bluetoothSerial
      return Print(context)
    }
  }
}
