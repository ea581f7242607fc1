/*
 * Tests the screen that edits receipt header and footer lines. Each test opens the screen the way
 * Home's settings item does, through the menu dispatch, and builds the screen from the intent Home
 * recorded. rows() renders every adapter row as "type position content" so the whole list can be
 * compared in one assertion. The tests drive the add/edit dialog with fill() and the snackbar
 * delete prompt, and wait for each change because the list only updates after asynchronous work.
 * An empty line must be refused before any request is sent.
 */
package com.garranex.manis.mobile.payment.v1

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import backend.Backend
import backend.Core
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.v1.helpers.MenuControllers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivitiesPrinterPropertiesTest {
    /** Home's settings item `printer_properties` goes through the menu dispatch, which asks for the lines and opens the screen. */
    private fun open(): ActivitiesPrinterProperties {
        // Sign-in comes first so Home starts signed in and the configuration read below is
        // available.
        HomeSupport.signIn()
        val home = HomeSupport.home()
        val settings = Core.configuration().getJSONArray("pengaturan")
        // first throws if the configuration has no printer_properties item, so a missing item
        // fails here rather than later.
        val item = (0 until settings.length()).map { settings.getJSONObject(it) }.first { it.getString("mSystemMenu") == "printer_properties" }
        // The listener does nothing. The test follows the activity Home started instead of the
        // listener's callbacks.
        MenuControllers.init(home, ActivitiesMaster.color[0]!!, ActivitiesMaster.fontContinuum[2]).execute(item, object : MenuListener {
            override fun continueExec(any: Any?) {}
            override fun cancelExec(any: Any?) {}
        })
        // Building from the intent Home started gives the screen the same extras the dispatch put
        // on it.
        return Robolectric.buildActivity(ActivitiesPrinterProperties::class.java, HomeSupport.nextStarted(home)).setup().get()
    }

    private fun ActivitiesPrinterProperties.rows(): List<String> {
        val list = findViewById<ListView>(R.id.listItem)
        // Each row is inflated fresh with a null convertView, so the text read reflects the
        // adapter's current data rather than a recycled view.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .map { "${it.findViewById<TextView>(R.id.tvType).text} ${it.findViewById<TextView>(R.id.tvPosition).text} ${it.findViewById<TextView>(R.id.tvContent).text}" }
    }

    /**
     * Returns a freshly built row view so its edit and delete icons can be clicked directly.
     */
    private fun ActivitiesPrinterProperties.rowView(position: Int): View {
        val list = findViewById<ListView>(R.id.listItem)
        return list.adapter.getView(position, null, list)
    }

    /** Fills the add/edit dialog and confirms it. */
    private fun fill(footer: Boolean?, position: String, content: String) {
        val dialog = ShadowDialog.getLatestDialog()
        // A null footer leaves the radio buttons untouched, so an edit keeps the type the dialog
        // was opened with.
        if (footer != null) dialog.findViewById<RadioButton>(if (footer) R.id.rbFooter else R.id.rbHeader).isChecked = true
        dialog.findViewById<EditText>(R.id.etPosition).setText(position)
        dialog.findViewById<EditText>(R.id.etContent).setText(content)
        dialog.findViewById<ImageView>(R.id.ivCheck).performClick()
    }

    @Test fun aFooterLineIsAddedEditedAndDeleted() {
        val screen = open()
        // The signed-in user starts with one header line and one footer line.
        assertEquals(listOf("header 1 TOKO BUDI PULSA", "footer 1 Terima kasih"), screen.rows())

        screen.findViewById<View>(R.id.fabAdd).performClick()
        fill(true, "2", "Simpan struk ini")
        // The add shows up only after asynchronous work, so the row count is polled until it
        // reaches three.
        TestSupport.waitFor("the added line") { screen.rows().size == 3 }
        assertEquals("footer 2 Simpan struk ini", screen.rows()[2])

        screen.rowView(2).findViewById<ImageView>(R.id.ivEdit).performClick()
        // Passing null for footer leaves the edited line a footer; only its position and text
        // change.
        fill(null, "2", "Struk ini bukti sah")
        TestSupport.waitFor("the edited line") { screen.rows()[2] == "footer 2 Struk ini bukti sah" }

        screen.rowView(2).findViewById<ImageView>(R.id.ivDelete).performClick()
        // Delete asks for confirmation through a Material snackbar, found by the library's action
        // id once it is shown.
        TestSupport.waitFor("the delete prompt") { screen.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        screen.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        TestSupport.waitFor("the deleted line") { screen.rows().size == 2 }
        assertEquals(listOf("header 1 TOKO BUDI PULSA", "footer 1 Terima kasih"), screen.rows())
    }

    @Test fun anEmptyLineIsRefusedAndNothingSent() {
        val screen = open()
        // The count of recorded requests is taken before the add attempt to prove the refusal
        // sends nothing.
        val sent = Backend.requests.size
        screen.findViewById<View>(R.id.fabAdd).performClick()
        // A header line at position 2 with empty text, which the dialog must reject.
        fill(false, "2", "")
        assertEquals("Fill in the line's text", ShadowToast.getTextOfLatestToast())
        assertEquals(sent, Backend.requests.size)
        // The list still holds only the two starting lines.
        assertEquals(2, screen.rows().size)
    }
}
