/*
 * Tests pairing with a Bluetooth printer and printing through it, using Robolectric's shadow
 * adapter with one bonded device. Tapping the device row stores its address, sends a test print
 * and starts Home. Receipts printed afterwards go through the same link. With auto mode stored,
 * opening the printer screen connects Home's link at once. Both activities keep their link in
 * static bluetoothSerial fields, which are cleared before and after every test so no connection
 * carries over. What was printed is read back from the shadow socket's output sink.
 */
package com.garranex.manis.mobile.payment.v1

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import backend.Backend
import backend.Core
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.SigninSupport
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.bluetooth.BluetoothSerial
import com.garranex.manis.mobile.payment.v1.helpers.MySharedPreferences
import com.garranex.manis.mobile.payment.v1.helpers.Print
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ActivitiesPrinterTest {
    /**
     * A getter, so each access builds a fresh MySharedPreferences on the "application" store and
     * sees what the screens last wrote.
     */
    private val prefs get() = MySharedPreferences(SigninSupport.app, "application")
    /**
     * The bonded device's address, which the screen must store under bluetooth_address.
     */
    private val address = "00:11:22:33:AA:BB"

    @Before fun pairedPrinter() {
        SigninSupport.configure()
        // Both static links are reset so each test starts with no connection.
        ActivitiesPrinter.bluetoothSerial = null
        ActivitiesHome.bluetoothSerial = null
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter is enabled so the screen lists its bonded devices.
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName("RPP02N")
        // This is the only bonded device, so it is always row 0 of the list.
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    @After fun noPrinter() {
        ActivitiesPrinter.bluetoothSerial = null
        ActivitiesHome.bluetoothSerial = null
    }

    /** Home opens the printer screen with its settings item, as MenuControllers.printer does. */
    private fun openPrinter(): ActivitiesPrinter {
        val home = Robolectric.buildActivity(ActivitiesHome::class.java).setup().get()
        val settings = Core.configuration().getJSONArray("pengaturan")
        val item = (0 until settings.length()).map { settings.getJSONObject(it) }.first { it.getString("mSystemMenu") == "printer" }
        // The screen takes the settings item as a JSON string in its "data" extra.
        return Robolectric.buildActivity(ActivitiesPrinter::class.java, Intent(home, ActivitiesPrinter::class.java).putExtra("data", item.toString())).setup().get()
    }

    /** What the app has written to the printer's socket so far. */
    private fun printed(serial: BluetoothSerial?): String {
        // The private socket field is read by reflection. available() counts bytes written but not
        // yet read, and read() consumes them, so each call returns only what was written since the
        // previous call.
        val sink = shadowOf(ReflectionHelpers.getField<BluetoothSocket>(serial, "socket")).outputStreamSink
        // The bytes are decoded with the platform default charset.
        return String(ByteArray(sink.available()).also { sink.read(it) })
    }

    @Test fun connectsToPairedPrinterAndPrintsReceipt() {
        PayFixture.signIn()
        val printer = openPrinter()
        val list = printer.findViewById<ListView>(R.id.listItem)
        val row = list.adapter.getView(0, null, list)
        assertEquals("RPP02N", row.findViewById<TextView>(R.id.tvName).text.toString())
        row.performClick()
        // peekNextStartedActivity does not consume the start, so the assertion below can still
        // take it with nextStartedActivity.
        TestSupport.waitFor("the test print") { shadowOf(printer).peekNextStartedActivity() != null }
        assertEquals(ActivitiesHome::class.java.name, shadowOf(printer).nextStartedActivity.component!!.className)
        assertEquals(address, prefs.getPreferences("bluetooth_address"))
        // Reading the test print here consumes it, which is why the receipt read later holds only
        // the receipt.
        assertTrue(printed(ActivitiesPrinter.bluetoothSerial).contains("====TEST PRINT==="))
        // Clicking toggles the unchecked box on, and the flag is stored as the string "true".
        printer.findViewById<CheckBox>(R.id.chkAuto).performClick()
        assertEquals("true", prefs.getPreferences("bluetooth_auto"))

        // The receipt screen's print button prints the payment's receipt on that printer.
        val request = JSONObject("""{"area":"PDAM-BDG","area_":"PDAM Kota Bandung","idpel":"0099812","service":"ppob_pdam","type":"payment",
            "user":{"user_username":"budi"},"payment":{"pin":"123456"}}""")
        // The backend's answer to the payment request stands in for the response the receipt
        // screen normally receives.
        val response = JSONObject(Backend.answer(request.toString()))
        val finish = PayFixture.open(ActivitiesFinish::class.java, PayFixture.menu("pay_pdam"), request, response)
        finish.findViewById<Button>(R.id.btnPrint).performClick()
        val receipt = printed(ActivitiesPrinter.bluetoothSerial)
        assertTrue(receipt.contains("PDAM water bill\n"))
        // Because the earlier read emptied the sink, the receipt's last bytes are its footer line.
        assertTrue(receipt.endsWith("Terima kasih\n"))

        // Next start the stored printer connects Home's link, and a new receipt of the payment prints there with budi's saved header line.
        ActivitiesPrinter.bluetoothSerial = null
        openPrinter()
        TestSupport.waitFor("Home's printer link") { ActivitiesHome.bluetoothSerial!!.isConnected }
        PayFixture.open(ActivitiesFinish::class.java, PayFixture.menu("pay_pdam"), request, response).findViewById<Button>(R.id.btnPrint).performClick()
        // Home's link is read, and the user's saved header line comes before the bill title.
        assertTrue(printed(ActivitiesHome.bluetoothSerial).startsWith("TOKO BUDI PULSA\nPDAM water bill\n"))
    }

    @Test fun autoModeConnectsHomeToTheStoredPrinter() {
        // The address and auto flag are stored before the screen opens, so it connects straight
        // away instead of waiting for a tap.
        prefs.setPreferences("bluetooth_address", address)
        prefs.setPreferences("bluetooth_auto", "true")
        val printer = openPrinter()
        assertEquals(ActivitiesHome::class.java.name, shadowOf(printer).nextStartedActivity.component!!.className)
        TestSupport.waitFor("Home's printer link") { ActivitiesHome.bluetoothSerial!!.isConnected }
        // Only a footer is printed, so the sink holds exactly that one line plus its newline.
        Print.init(SigninSupport.app).footer(JSONArray("""["Terima kasih"]"""))
        assertEquals("Terima kasih\n", printed(ActivitiesHome.bluetoothSerial))
    }
}
