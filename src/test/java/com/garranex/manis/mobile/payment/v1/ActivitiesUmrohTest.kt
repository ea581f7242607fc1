/*
 * Tests registering for a travel package. register() opens the package list, taps the first
 * package's image, picks the double-room price on the detail sheet and asks to register, which
 * opens the buyer dialog. In the first test the registration recorded in Backend.transactions must
 * carry the room category, the price and the buyer's name. In the second test an empty name must
 * be refused with a toast while the dialog stays open and no further umroh request is made.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.TravelSupport
import com.garranex.manis.mobile.payment.TravelSupport.open
import com.garranex.manis.mobile.payment.TravelSupport.row
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivitiesUmrohTest {
    /**
     * The travel backend is configured before each test.
     */
    @Before fun setUp() = TravelSupport.configure()

    /** The packages screen as Home's umroh item opens it, with the stand-in's list. */
    private fun umroh(): ActivitiesUmroh = open(ActivitiesUmroh::class.java, TravelSupport.menu(ActivitiesUmroh::class.java, "umroh")).get()

    /** Opens the first package, picks the double room and asks to register; the dialog with the buyer's fields. */
    private fun register(): AlertDialog {
        val list = umroh().findViewById<RecyclerView>(R.id.rvListItem)
        // The list is expected to hold three packages before the first is opened.
        assertEquals(3, list.adapter!!.itemCount)
        row(list, 0).findViewById<View>(R.id.ivImage).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // Checking the double-room radio decides the category and the price sent on registration.
        sheet.findViewById<RadioButton>(R.id.rbPriceDouble).isChecked = true
        sheet.findViewById<View>(R.id.btnRegister).performClick()
        // The register button opens the buyer dialog as the newest dialog, and the cast fails if
        // that dialog is not an AlertDialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun fill(dialog: AlertDialog, name: String) {
        // AlertDialog.findViewById is nullable, so !! fails the test at once if a field is
        // missing.
        dialog.findViewById<EditText>(R.id.etNama)!!.setText(name)
        dialog.findViewById<EditText>(R.id.etPhone)!!.setText("081234567890")
        dialog.findViewById<EditText>(R.id.etAlamat)!!.setText("Jl. Melati 5, Jakarta")
        dialog.findViewById<EditText>(R.id.etEmail)!!.setText("siti@example.com")
        // The positive button checks the fields before anything is sent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test fun choosingAPackageRoomAndBuyerRegistersAtThatPrice() {
        fill(register(), "Siti Aminah")
        // The registration is recorded first and its answer toast follows, so the two conditions
        // are awaited separately.
        TestSupport.waitFor("the registration") { Backend.transactions.isNotEmpty() }
        TestSupport.waitFor("the answer") { ShadowToast.getTextOfLatestToast()?.startsWith("Pendaftaran") == true }
        val registration = Backend.transactions.single()
        assertEquals("double", registration.getString("category"))
        // The price is compared as a string.
        assertEquals("33500000", registration.getString("price"))
        assertEquals("Siti Aminah", registration.getString("name"))
    }

    @Test fun anEmptyNameIsRefusedBeforeAnythingIsSent() {
        val dialog = register()
        fill(dialog, "")
        assertEquals("Nama belum diisi", ShadowToast.getTextOfLatestToast())
        assertEquals(true, dialog.isShowing)
        // Only one umroh request exists, so the refused registration added none.
        assertEquals(1, Backend.requests.count { it.optString("service") == "umroh" })
    }
}
