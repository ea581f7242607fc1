/*
 * Drives two purchases from the home menu through PIN entry to the receipt, then checks what the
 * test Backend recorded. menu resolves a home item to its activity, pin plays the PIN screen and
 * returns its result, and finish waits for the receipt intent. The steps must run in order: each
 * waitFor holds until an asynchronous answer has changed the screen, and only then may the next
 * tap happen.
 */
package com.garranex.manis.mobile.payment.v3

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.HomeSupport
import com.garranex.manis.mobile.payment.v2.ActivitiesDigipos
import com.garranex.manis.mobile.payment.v3.helpers.History
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Phone credit and data packages as the home menu's "digipos_pulsa" and "digipos" items open them. */
@RunWith(RobolectricTestRunner::class)
class DigiposTest {
    /**
     * HomeSupport.tap returns the intent that the home item starts. The class check fails early if
     * the item routes to another screen.
     */
    private fun <T : Activity> menu(cls: Class<T>, name: String): T =
        HomeSupport.tap(name).let {
            assertEquals(cls.name, it.component!!.className)
            Robolectric.buildActivity(cls, it).setup().get()
        }

    /** Taps Process's PIN screen through with [pin] and hands its answer back to [activity]. */
    private fun pin(activity: Activity, pin: String) {
        // The PIN screen must have been started for a result under request code 33.
        val ask = TestSupport.startedForResult(activity)
        assertEquals(33, ask.requestCode)
        val screen = Robolectric.buildActivity(ActivitiesPin::class.java, ask.intent).setup().get()
        val keys = screen.findViewById<GridView>(R.id.gridViewPin)
        // The grid creates no key views until it has been measured and laid out. 480 by 1600
        // leaves room for every key up to index 11.
        keys.measure(0, 0); keys.layout(0, 0, 480, 1600)
        // Digits 1 to 9 sit at indices 0 to 8 and 0 sits at index 10. For example, '5' maps to '5'
        // - '1' = 4.
        for (digit in pin) keys.getChildAt(if (digit == '0') 10 else digit - '1').findViewById<View>(R.id.frameNumber).performClick()
        // Index 11 is tapped last, after all the digits.
        keys.getChildAt(11).findViewById<View>(R.id.frameNumber).performClick()
        // Hands the PIN screen's result code and intent back to the caller as a delivered result,
        // so the caller carries on with the payment.
        shadowOf(activity).receiveResult(ask.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    private fun finish(activity: Activity): Intent {
        // peekNextStartedActivity leaves the intent queued, so the following nextStartedActivity
        // still returns it.
        TestSupport.waitFor("the receipt") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.also {
            // The receipt is the v1 finish screen, even in this v3 flow.
            assertEquals(com.garranex.manis.mobile.payment.v1.ActivitiesFinish::class.java.name, it.component!!.className)
        }
    }

    @Test fun phoneCreditIsBoughtForTheNumbersProduct() {
        V3Support.signedIn()
        val pulsa = menu(ActivitiesDigiposPulsa::class.java, "digipos_pulsa")
        pulsa.findViewById<EditText>(R.id.etMsisdn).setText("081234567890")
        pulsa.findViewById<View>(R.id.btnProducts).performClick()
        // The process button becomes visible only after the product answer for the typed number
        // has arrived.
        TestSupport.waitFor("the products") { pulsa.findViewById<View>(R.id.btnProcess).visibility == View.VISIBLE }

        // Each frame's click reveals its spinner. Product position 2 and outlet position 1 give
        // the 10000 nominal and the RO-JKT-001 outlet asserted below.
        pulsa.findViewById<View>(R.id.clProducts).performClick()
        pulsa.findViewById<Spinner>(R.id.spinProducts).setSelection(2)
        pulsa.findViewById<View>(R.id.clRO).performClick()
        pulsa.findViewById<Spinner>(R.id.spinRO).setSelection(1)
        // Processing waits until the price for the chosen product has been filled in.
        TestSupport.waitFor("the price") { pulsa.findViewById<TextView>(R.id.tvPrice).text.isNotEmpty() }
        pulsa.findViewById<View>(R.id.btnProcess).performClick()
        pin(pulsa, "123456")

        val receipt = JSONObject(finish(pulsa).getStringExtra("response")!!)
        // transactions.last() is the sale that the PIN step has just recorded.
        val sale = Backend.transactions.last()
        assertEquals(receipt.getString("trx_id"), sale.getString("trx_id"))
        assertEquals(10000, sale.getInt("nominal"))
        assertEquals("RO-JKT-001", sale.getString("ro"))
        // The balance falls from 500000 by 11500, the amount charged for the 10000 nominal.
        assertEquals(500000L - 11500L, Backend.users["budi"]!!.getLong("balance"))
    }

    /** Picks the row titled [title] in the list dialog [opener] shows. */
    private fun pick(activity: Activity, opener: Int, title: String) {
        // The dialog's list has no rows until it is laid out. Rows are matched by tvTitle text,
        // and first throws NoSuchElementException when no row matches.
        activity.findViewById<View>(opener).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(com.garranex.manis.mobile.payment.arba.R.id.listItem)
        list.measure(0, 0); list.layout(0, 0, 480, 1600)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTitle).text == title }.findViewById<View>(R.id.frameRow).performClick()
    }

    @Test fun aDataPackageIsChosenByPacketCategoryAndProductAndBought() {
        V3Support.signedIn()
        val digipos = menu(ActivitiesDigipos::class.java, "digipos")
        digipos.findViewById<View>(R.id.ivHistory).performClick()
        // With no number saved yet, the history icon only shows a toast.
        assertEquals("No saved numbers yet", ShadowToast.getTextOfLatestToast())
        digipos.findViewById<EditText>(R.id.etMsisdn).setText("081234567890")
        digipos.findViewById<View>(R.id.btnCheck).performClick()
        // btnCheck looks up the typed number. The brand label shows that the answer has arrived.
        TestSupport.waitFor("the brand") { digipos.findViewById<TextView>(R.id.tvMsisdnBrand).text == "Telkomsel" }

        // The picks depend on one another: the category follows the packet, and the package frame
        // appears only after a category has been chosen.
        pick(digipos, R.id.tvItemPacket, "Internet")
        pick(digipos, R.id.frameCategory, "Monthly")
        TestSupport.waitFor("the packages") { digipos.findViewById<View>(R.id.framePacketDetail).visibility == View.VISIBLE }
        pick(digipos, R.id.framePacketDetail, "Internet 10 GB / 30 days")
        TestSupport.waitFor("the package's detail") { digipos.findViewById<View>(R.id.linearDescription).visibility == View.VISIBLE }

        digipos.findViewById<View>(R.id.btnProcess).performClick()
        pin(digipos, "123456")
        finish(digipos)
        val sale = Backend.transactions.last()
        assertEquals("TSEL-M10", sale.getString("productId"))
        // The recorded product and amount come from the package picked by its title.
        assertEquals(76500L, sale.getLong("amount"))
        // After the sale, the bought number is saved in History under the ActDigipos key.
        assertEquals("081234567890", History.get(digipos, "ActDigipos").getJSONObject(0).getString("content"))

        // Next time the number field's history offers the bought number.
        val again = menu(ActivitiesDigipos::class.java, "digipos")
        // The reopened screen's history icon now opens a list dialog instead of the toast. The
        // RecyclerView also needs a layout before row 0 exists.
        again.findViewById<View>(R.id.ivHistory).performClick()
        val numbers = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvListItem)
        numbers.measure(0, 0); numbers.layout(0, 0, 480, 1600)
        numbers.getChildAt(0).findViewById<View>(R.id.frameItem).performClick()
        assertEquals("081234567890", again.findViewById<EditText>(R.id.etMsisdn).text.toString())
    }
}
