/*
 * Books a courier shipment through the sap screens: shipper, delivery, item, pickup, receiver and
 * confirm, then PIN and receipt. It checks the recorded transaction and the drafts kept in
 * SharedPref. Each screen is built from the intent the previous one started, so the request grows
 * step by step. District pickers never open the search screen; its result is returned directly
 * with the Backend's first match. The other tests cover a shipper draft restored on reopening and
 * the pickup step being skipped.
 */
package com.garranex.manis.mobile.payment.v3

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.Spinner
import android.widget.TextView
import android.view.View
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.HomeSupport
import com.garranex.manis.mobile.payment.v2.ActivitiesSearch
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Courier booking as the home menu's "sap" item opens it, six steps to the receipt. */
@RunWith(RobolectricTestRunner::class)
class SapTest {
    /**
     * A getter, so every use reads the preference file whose name the app's sharedPref string
     * resource gives.
     */
    private val pref get() = SharedPref(V3Support.context, V3Support.context.getString(R.string.sharedPref))

    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T {
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun next(activity: Activity): Intent {
        TestSupport.waitFor("the next screen") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Each pair gives an EditText id and the text to type into it.
     */
    private fun type(activity: Activity, vararg fields: Pair<Int, String>) = fields.forEach { activity.findViewById<EditText>(it.first).setText(it.second) }

    /** Taps [picker], which opens the district search with [code]; answers with the server's first match for [name]. */
    private fun pickDistrict(activity: Activity, picker: Int, code: Int, name: String) {
        // The picker must start ActivitiesSearch for a result under code, and code is also passed
        // back as the result code.
        activity.findViewById<View>(picker).performClick()
        val started = TestSupport.startedForResult(activity)
        assertEquals(ActivitiesSearch::class.java.name, started.intent.component!!.className)
        assertEquals(code, started.requestCode)
        // Asks V3Support.answer for a sap district search by name and takes the first entry, which
        // is returned under the result extra.
        val found = V3Support.answer(JSONObject().put("service", "sap").put("type", "district").put("search", name)).getJSONArray("data").getJSONObject(0)
        shadowOf(activity).receiveResult(started.intent, code, Intent().putExtra("result", found.toString()))
    }

    private fun choose(activity: Activity, picker: Int, spinner: Int, position: Int) {
        // The frame's click reveals the spinner. The wait holds until the spinner reports the set
        // position.
        activity.findViewById<View>(picker).performClick()
        activity.findViewById<Spinner>(spinner).setSelection(position)
        TestSupport.waitFor("the choice") { activity.findViewById<Spinner>(spinner).selectedItemPosition == position }
    }

    @Test fun aShipmentIsBookedThroughTheSixStepsAndPaid() {
        V3Support.signedIn()
        val shipper = open(ActivitiesSapShipperDetails::class.java, HomeSupport.tap("sap"))
        shipper.findViewById<View>(R.id.btnProcess).performClick()
        // With empty fields the shipper screen only shows a toast and starts nothing.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("must be filled in"))
        assertNull(shadowOf(shipper).peekNextStartedActivity())
        type(shipper, R.id.etName to "Budi", R.id.etAddressDetail to "Jl. Merdeka 1", R.id.etPhone to "081234567890")
        // The shipper district uses code 33, while the delivery step below uses 11 for pickup and
        // 22 for destination.
        pickDistrict(shipper, R.id.clAddress, 33, "Gambir")
        shipper.findViewById<View>(R.id.btnProcess).performClick()

        val delivery = open(ActivitiesSapDeliveryDetails::class.java, next(shipper))
        pickDistrict(delivery, R.id.clAddressPickup, 11, "Tebet")
        pickDistrict(delivery, R.id.clAddressDestination, 22, "Coblong")
        choose(delivery, R.id.clService, R.id.spinService, 1)
        choose(delivery, R.id.clShipmentType, R.id.spinShipmentType, 2)
        delivery.findViewById<View>(R.id.btnProcess).performClick()

        val item = open(ActivitiesSapItemDetails::class.java, next(delivery))
        // The values are a weight of 6, one item, and sides of 30, 20 and 10, with insurance on a
        // declared value of 200000.
        type(item, R.id.etWeight to "6", R.id.etTotalItem to "1", R.id.etVolumeP to "30", R.id.etVolumeL to "20", R.id.etVolumeT to "10")
        item.findViewById<CheckBox>(R.id.chkInsurance).isChecked = true
        type(item, R.id.etItemValue to "200000")
        item.findViewById<View>(R.id.btnProcess).performClick()

        // Pickup from Tebet, not the shipper's Gambir: the pickup step is asked.
        val pickup = open(ActivitiesSapPickupDetails::class.java, next(item))
        // The pickup contact is typed here because the pickup district differs from the shipper's.
        type(pickup, R.id.etName to "Sari", R.id.etAddress to "Jl. Tebet Raya 2", R.id.etPhone to "081300000000")
        pickup.findViewById<View>(R.id.btnProcess).performClick()

        val receiver = open(ActivitiesSapReceiverDetails::class.java, next(pickup))
        type(receiver, R.id.etName to "Andi", R.id.etAddress to "Jl. Dago 3", R.id.etPhone to "082100000000")
        receiver.findViewById<View>(R.id.btnProcess).performClick()

        val confirm = open(ActivitiesSapConfirm::class.java, next(receiver))
        // The shipment cost of 72000 is already in the request handed to the confirm screen.
        assertEquals("72000", JSONObject(confirm.intent.getStringExtra("request")!!).getString("shipment_cost"))
        assertTrue(confirm.findViewById<TextView>(R.id.tvDestContact).text.contains("Andi"))
        confirm.findViewById<View>(R.id.btnProcess).performClick()
        val ask = TestSupport.startedForResult(confirm)
        assertEquals(33, ask.requestCode)
        val pin = open(ActivitiesPin::class.java, ask.intent)
        val keys = pin.findViewById<GridView>(R.id.gridViewPin)
        keys.measure(0, 0); keys.layout(0, 0, 480, 1600)
        // Only digits 1 to 6 occur, so digit - '1' maps them to key indices 0 to 5, and index 11
        // is tapped last.
        for (digit in "123456") keys.getChildAt(digit - '1').findViewById<View>(R.id.frameNumber).performClick()
        keys.getChildAt(11).findViewById<View>(R.id.frameNumber).performClick()
        shadowOf(confirm).receiveResult(ask.intent, shadowOf(pin).resultCode, shadowOf(pin).resultIntent)

        val finish = next(confirm)
        assertEquals(com.garranex.manis.mobile.payment.v1.ActivitiesFinish::class.java.name, finish.component!!.className)
        val shipment = Backend.transactions.last()
        // The charged amount is 5400 on top of the 72000 shipment cost.
        assertEquals(72000L + 5400L, shipment.getLong("amount"))
        // The pickup contact typed in the pickup step is recorded in the sent shipment.
        assertEquals("Sari", shipment.getJSONObject("shipment").getString("pickup_name"))
        // The sent shipment's drafts go; the configuration, the sign-in and the shipper stay.
        assertEquals("", pref.get("sap_item_details"))
        // The shipper's own fields survive the send, so the next booking starts with them.
        assertEquals("Budi", pref.get("sap_shipper_name"))
        assertTrue(pref.get("menuAndConfigurations").isNotEmpty())
        assertEquals("budi", pref.get("user_username"))
    }

    @Test fun aShipperTypedBeforeLeavingIsSentWhenTheScreenIsOpenedAgain() {
        V3Support.signedIn()
        val left = open(ActivitiesSapShipperDetails::class.java, HomeSupport.tap("sap"))
        type(left, R.id.etName to "Budi", R.id.etAddressDetail to "Jl. Merdeka 1", R.id.etPhone to "081234567890")
        pickDistrict(left, R.id.clAddress, 33, "Gambir")
        // The screen closes without sending, and what was typed stays behind as a draft.
        left.finish()

        val shipper = open(ActivitiesSapShipperDetails::class.java, HomeSupport.tap("sap"))
        // Without any new typing, process goes straight on, so the reopened screen has restored
        // every required field from the draft.
        shipper.findViewById<View>(R.id.btnProcess).performClick()
        assertEquals(ActivitiesSapDeliveryDetails::class.java.name, next(shipper).component!!.className)
    }

    @Test fun aPickupInTheShippersDistrictSkipsThePickupStep() {
        V3Support.signedIn()
        // Pickup and shipper share district JKT01, and every field of the earlier steps is already
        // present.
        val request = JSONObject().put("shipper_name", "Budi").put("shipper_address", "Jl. Merdeka 1").put("shipper_phone", "081234567890")
            .put("shipper_district_code", "JKT01").put("pickup_district_code", "JKT01").put("destination_district_code", "BDG01")
            .put("service_type_code", "REG").put("shipment_type_code", "SHTPC").put("cod_flag", "1").put("volumetric", "PxLxT")
        // Starts at the item step with the sap menu item and the prepared request, skipping the
        // first two screens.
        val item = open(ActivitiesSapItemDetails::class.java, Intent(V3Support.context, ActivitiesSapItemDetails::class.java)
            .putExtra("data", HomeSupport.item("sap").toString()).putExtra("request", request.toString()))
        type(item, R.id.etWeight to "2", R.id.etTotalItem to "1", R.id.etVolumeP to "10", R.id.etVolumeL to "10", R.id.etVolumeT to "10")
        // Insurance is left unchecked, so no item value is needed.
        item.findViewById<View>(R.id.btnProcess).performClick()

        val receiver = next(item)
        // Because the districts match, the receiver step comes straight after the item step.
        assertEquals(ActivitiesSapReceiverDetails::class.java.name, receiver.component!!.className)
        // The pickup name is filled in from the shipper name.
        assertEquals("Budi", JSONObject(receiver.getStringExtra("request")!!).getString("pickup_name"))
    }
}
