/*
 * Exercises the form screen built from a menu's field list, which puts one row per field inside
 * linearContainer. The first test fills one field of each kind (typed input, local choice, server
 * search, date picker, and an auto field that only shows a message) and checks the values the
 * inquiry sends. The second test checks that required-field messages block sending. The third
 * brings a number from a contacts provider and restores it from the history dialog. The row
 * helpers read views by index, so they rely on the menu's field order.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.DatePickerDialog
import android.content.ContentProvider
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.PayFixture.dialog
import com.garranex.manis.mobile.payment.v1.PayFixture.tapRow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivitiesDynamicFormTest {
    /**
     * Rows are the container's children in field order, so index i is the menu's i-th field.
     */
    private fun row(form: ActivitiesDynamicForm, i: Int) = form.findViewById<LinearLayout>(R.id.linearContainer).getChildAt(i)
    /**
     * tvSelect shows the label of the chosen value, not the value that is sent.
     */
    private fun select(form: ActivitiesDynamicForm, i: Int) = row(form, i).findViewById<TextView>(R.id.tvSelect)

    @Test fun fieldsOfEverySystemAreFilledAndTheInquiryOpensTheConfirmation() {
        val backend = PayFixture.signIn()
        val form = PayFixture.open(ActivitiesDynamicForm::class.java, PayFixture.menu("pay_bpjs"))
        assertEquals(6, form.findViewById<LinearLayout>(R.id.linearContainer).childCount)
        row(form, 0).findViewById<EditText>(R.id.etInput).setText("8888801234567890")
        // select: a dialog of the row's data
        row(form, 1).findViewById<FrameLayout>(R.id.frameSelect).performClick()
        // Row 1 of the choice list shows "2 months", while the request below carries "2". The
        // label shown and the value sent are kept apart.
        tapRow(dialog().findViewById(R.id.listItem), 1, R.id.frameRow)
        assertEquals("2 months", select(form, 1).text.toString())
        // search_auto: the server's list in a dialog
        row(form, 2).findViewById<FrameLayout>(R.id.frameSelect).performClick()
        // The search dialog appears only after the server replies. Waiting for its search field
        // keeps the tap from landing on an earlier dialog.
        TestSupport.waitFor("office list") { dialog().findViewById<EditText>(R.id.etSearch) != null }
        tapRow(dialog().findViewById(R.id.listItem), 0, R.id.frameRow)
        assertEquals("KC Bandung", select(form, 2).text.toString())
        // date: a date picker
        row(form, 3).findViewById<FrameLayout>(R.id.frameSelect).performClick()
        (dialog() as DatePickerDialog).apply { updateDate(1985, 1, 14); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // updateDate takes a zero-based month, so month 1 is shown as 02. The dialog's button
        // click goes through the main looper, so idling it applies the date before the row is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("1985-02-14", select(form, 3).text.toString())
        // auto: its message
        row(form, 5).findViewById<FrameLayout>(R.id.frameSelect).performClick()
        // The auto row has nothing to pick. Tapping it only shows its message.
        assertEquals("Only BPJS Kesehatan is paid here", ShadowToast.getTextOfLatestToast())

        form.findViewById<Button>(R.id.btnSimpan).performClick()
        val information = PayFixture.next(form, ActivitiesInformation::class.java)
        val sent = backend.requests.last()
        // The request keys pair with rows 0 to 3 in order. The office row sends its code BDG
        // rather than the name it shows.
        assertEquals(listOf("8888801234567890", "2", "BDG", "1985-02-14"), listOf("va", "bulan", "kantor", "tanggal").map { sent.getString(it) })
        // Item 7 of the confirmation data holds the formatted total.
        assertEquals("Rp. 212,500", information.jsonMenuResponse.getJSONArray("data").getJSONObject(7).getString("subtitle"))
    }

    @Test fun anEmptyRequiredFieldShowsItsMessageAndSendsNothing() {
        val backend = PayFixture.signIn()
        val form = PayFixture.open(ActivitiesDynamicForm::class.java, PayFixture.menu("pay_bpjs"))
        // With everything empty, save reports only the first missing field. Once that field is
        // filled, save reports the next one, so the messages come in field order.
        form.findViewById<Button>(R.id.btnSimpan).performClick()
        assertEquals("Enter the virtual account number", ShadowToast.getTextOfLatestToast())
        row(form, 0).findViewById<EditText>(R.id.etInput).setText("8888801234567890")
        form.findViewById<Button>(R.id.btnSimpan).performClick()
        assertEquals("Months to pay must be chosen", ShadowToast.getTextOfLatestToast())
        // Idling runs anything the save may have queued. Only then does the test check that no
        // request for the service was sent and no screen was started.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(backend.requests.none { it.optString("service") == "ppob_bpjs" })
        assertEquals(null, shadowOf(form).nextStartedActivity)
    }

    /** The phone's contacts app: one contact with a number. */
    @Test fun aNumberComesFromTheContactsAndBackFromTheHistory() {
        PayFixture.signIn()
        // Registers the contacts fixture under the system contacts authority and grants
        // READ_CONTACTS. This lets both the form's own-number lookup and the picker result read
        // from that data.
        Robolectric.setupContentProvider(TestSupport.Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(PayFixture.context as android.app.Application).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        val form = PayFixture.open(ActivitiesDynamicForm::class.java, PayFixture.menu("pay_pulsa"))
        val input = row(form, 0).findViewById<EditText>(R.id.etInput)
        // Before any pick, the first row is filled with the signed-in user's own number. That fill
        // lands asynchronously, so the test waits for it.
        TestSupport.waitFor("own number filled in") { input.text.toString() == "081234567890" }
        row(form, 0).findViewById<ImageView>(R.id.ivContacts).performClick()
        val pick = TestSupport.startedForResult(form)
        // The picker intent asks for the phone-number directory type.
        assertEquals("vnd.android.cursor.dir/phone_v2", pick.intent.type)
        // The result URI points at phone row 1 of the provider, and the form copies that row's
        // number into the input.
        shadowOf(form).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")))
        assertEquals("081322223333", input.text.toString())
        form.findViewById<Button>(R.id.btnSimpan).performClick()
        // Submitting records the number that the history dialog later offers. The list screen that
        // opens is only consumed.
        PayFixture.next(form, ActivitiesDynamicList::class.java)

        input.setText("")
        row(form, 0).findViewById<ImageView>(R.id.ivHistory).performClick()
        val history = dialog().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvListItem)
        // The dialog's RecyclerView is not laid out here, so measuring and laying it out by hand
        // creates the view holder that findViewHolderForAdapterPosition returns.
        history.measure(0, 0); history.layout(0, 0, 480, 800)
        history.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("081322223333", input.text.toString())
        // The chosen number is also written into the shared jsonMParameter under the form's key,
        // which is the same place the list test waits on.
        assertEquals("081322223333", JSONObject(ActivitiesMaster.jsonMParameter.toString()).getJSONObject("act_dynamicform_form").getJSONArray("list").getJSONObject(0).getString("value"))
    }
}
