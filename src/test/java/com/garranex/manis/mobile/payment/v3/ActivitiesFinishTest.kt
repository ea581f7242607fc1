/*
 * Tests the printer menu of the finish screen. The screen starts with a signed-in user and a
 * successful status, and the test opens the printer menu. It then announces a Bluetooth printer by
 * broadcast, picks it from the dialog list and reads what the screen writes to the socket.
 */
package com.garranex.manis.mobile.payment.v3

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ActivitiesFinishTest {
    @Test fun thePrinterMenuListsAFoundPrinterConnectsAndWritesToIt() {
        val item = V3Support.signedIn()
        // Enabled so the printer menu can search for devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val finish = V3Support.start(ActivitiesFinish::class.java, item, JSONObject(), JSONObject().put("status", "success"))
        assertTrue(V3Support.texts(finish.findViewById(R.id.linearStepper)).contains("Selesai"))

        finish.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menuPrinter, 0)
        val printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB")
        shadowOf(printer).setName("Printer 58")
        // Announces the device as found, as a discovery would, so the dialog can list it.
        finish.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer))
        ShadowLooper.idleMainLooper()
        val devices = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvList)
        // The dialog's list is not laid out on its own here, so measuring and laying it out
        // creates the row views to read.
        devices.measure(0, 0); devices.layout(0, 0, 480, 800)
        assertEquals("Printer 58", devices.getChildAt(0).findViewById<TextView>(R.id.tvName).text.toString())

        devices.getChildAt(0).performClick()
        // Reading the socket throws until it is set, so the wait retries the read inside
        // runCatching.
        TestSupport.waitFor("the connection") { runCatching { finish.bluetoothSocket }.isSuccess }
        val printed = shadowOf(finish.bluetoothSocket).outputStreamSink
        // 12 bytes is the length of the expected text, including its newline.
        TestSupport.waitFor("the test text") { printed.available() >= 12 }
        assertEquals("Jane Sample\n", String(ByteArray(12).also { printed.read(it) }))
        assertTrue(finish.bluetoothSocket.isConnected)
    }
}
