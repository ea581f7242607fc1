/*
 * Walks the v3 dynamic screens one test at a time and checks both the views and the requests the
 * test Backend received. The first test starts from the home menu. The others build each screen
 * directly with V3Support.start from a prepared request and answer, so each step can be checked on
 * its own. The helpers support this: sent counts requests by form type, lay gives adapter-backed
 * views their rows, and next waits for the screen a tap starts.
 */
package com.garranex.manis.mobile.payment.v3

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.net.Uri
import android.provider.ContactsContract
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.HomeSupport
import com.garranex.manis.mobile.payment.v3.helpers.History
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The v3 chain as the menu opens it: form → product list → confirmation → PIN → finish. */
@RunWith(RobolectricTestRunner::class)
class DynamicFormChainTest {
    /**
     * Counts requests whose form.type equals type. optJSONObject and optString let a request
     * without a form simply not count instead of throwing.
     */
    private fun sent(type: String) = Backend.requests.count { it.optJSONObject("form")?.optString("type") == type }

    /**
     * Lists and grids create no child views until they have been measured and laid out. 480 by
     * 1600 is enough for the rows the tests touch.
     */
    private fun lay(view: View) { view.measure(0, 0); view.layout(0, 0, 480, 1600) }

    private fun next(activity: Activity): Intent {
        // nextStartedActivity removes the intent from the queue, so each call to next returns the
        // screen started after the previous one.
        TestSupport.waitFor("the next screen") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test fun theFormRefusesAnEmptySelectThenSendsSavesTheNumberAndOpensTheListThroughTheFilter() {
        V3Support.signedIn()
        val opened = HomeSupport.tap("v3.ActDynamicForm")
        assertEquals(ActivitiesDynamicForm::class.java.name, opened.component!!.className)
        val form = Robolectric.buildActivity(ActivitiesDynamicForm::class.java, opened).setup().get()
        val rows = form.findViewById<LinearLayout>(R.id.linearContent)
        // Row 1 is the number input and row 2 is the operator select in the form that signedIn
        // configures.
        rows.getChildAt(1).findViewById<EditText>(R.id.etInput).setText("081234567890")
        form.findViewById<Button>(R.id.btnProcess).performClick()
        // Without an operator the form shows its required-field message and sends nothing, so no
        // list request reaches the Backend.
        TestSupport.waitFor("the message") { V3Support.texts(form.window.decorView).contains("Operator harus dipilih") }
        assertEquals(0, sent("list"))

        // Selecting position 1 fills the required select, and the same button now goes on.
        rows.getChildAt(2).findViewById<Spinner>(R.id.spinSelect).setSelection(1)
        form.findViewById<Button>(R.id.btnProcess).performClick()
        // The list answer carries filter options, so a category sheet opens before the list screen
        // does.
        TestSupport.waitFor("the filter sheet") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.list) != null }
        val filters = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.list)
        lay(filters)
        // The sheet's title counts its categories, two here.
        assertEquals("Pilih kategori (2)", (ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title)).text.toString())
        // Category 0 becomes the filter's selected value, Pulsa, in the response handed to the
        // list.
        filters.getChildAt(0).findViewById<View>(R.id.item).performClick()

        val list = next(form)
        assertEquals(ActivitiesDynamicList::class.java.name, list.component!!.className)
        // The filter choice travels in the response's options, while the typed fields travel in
        // the request's form.
        assertEquals("Pulsa", JSONObject(list.getStringExtra("response")!!).getJSONObject("options").getJSONObject("filter").getString("selected"))
        assertEquals("telkomsel", JSONObject(list.getStringExtra("request")!!).getJSONObject("form").getString("operator"))
        // Once the request has been sent, the number is saved to History under the v3_pulsa key.
        assertEquals("081234567890", History.get(form, "v3_pulsa").getJSONObject(0).getString("content"))

        // The field menu's History lists the number; picking it fills the field, the bin deletes it.
        rows.getChildAt(1).findViewById<EditText>(R.id.etInput).setText("")
        // The field is emptied first, so the later check proves that picking from the menus
        // refills it.
        rows.getChildAt(1).findViewById<View>(R.id.ivMenu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Item 222 is the menu's History entry. Its listener is called directly instead of
        // clicking a shown popup.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(222))
        val history = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvList)
        lay(history)
        assertEquals("081234567890", history.getChildAt(0).findViewById<TextView>(R.id.tvContent).text.toString())
        // The bin icon removes the entry from the stored history, not only from the dialog.
        history.getChildAt(0).findViewById<View>(R.id.ivDelete).performClick()
        assertEquals(0, History.get(form, "v3_pulsa").length())

        // The field menu's Contacts picks a number from the phone's contacts and enters it local-style.
        shadowOf(V3Support.context).grantPermissions(Manifest.permission.READ_CONTACTS)
        // READ_CONTACTS was granted before this tap, so the Contacts item starts the picker for a
        // result.
        rows.getChildAt(1).findViewById<View>(R.id.ivMenu).performClick()
        val contactsMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(contactsMenu).onMenuItemClickListener.onMenuItemClick(contactsMenu.menu.findItem(111))
        val pick = TestSupport.startedForResult(form)
        // The contact picker must be started under request code 1111.
        assertEquals(1111, pick.requestCode)
        // Registers TestSupport.Contacts under the contacts authority, so the form's query for the
        // returned data URI is answered by it.
        Robolectric.setupContentProvider(TestSupport.Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
        assertEquals("081322223333", rows.getChildAt(1).findViewById<EditText>(R.id.etInput).text.toString())
    }

    @Test fun theDateSearchAutoSearchAndContainerFieldsSendWhatWasPicked() {
        val item = V3Support.signedIn()
        // Replaces the form's fields with a date, a search, an auto_search and a container of two
        // inputs. Rows 0 to 3 follow this order.
        item.getJSONObject("mParameter").getJSONObject("ActDynamicForm").getJSONObject("form").put("data", JSONArray("""[
          {"type": "date", "name": "date", "label": "Tanggal", "label_pick": "Pilih", "required": true, "message_empty": "default"},
          {"type": "search", "name": "district", "label": "Kecamatan", "hint": "Pilih kecamatan", "required": true, "message_empty": "default",
           "list": {"options": {"title": "Kecamatan", "hint": "Cari kecamatan", "dialog_type": "general", "keys": {"content": "title", "value": "sca_district_code"},
             "list": {"service": "sap", "type": "district", "timeout": "10000"}}}},
          {"type": "auto_search", "name": "operator", "label": "Operator", "hint": "Pilih operator", "required": true, "message_empty": "default",
           "list": {"service": "v3_operator", "timeout": "10000"}},
          {"type": "container", "required": false, "form": {"data": [
            {"type": "input", "name": "first_name", "label": "Nama depan", "hint": "", "inputType": "text", "required": true, "message_empty": "default", "weight": 50},
            {"type": "input", "name": "last_name", "label": "Nama belakang", "hint": "", "inputType": "text", "required": false, "message_empty": "default", "weight": 50}]}}]"""))
        // Starts the form with an empty request and answer, so every value sent comes from the
        // picks below.
        val form = V3Support.start(ActivitiesDynamicForm::class.java, item, JSONObject(), JSONObject())
        val rows = form.findViewById<LinearLayout>(R.id.linearContent)

        rows.getChildAt(0).findViewById<View>(R.id.clDate).performClick()
        val dateSheet = ShadowDialog.getLatestDialog()
        dateSheet.findViewById<NumberPicker>(R.id.npDay).value = 17
        // The month picker counts from zero: 7 goes out as month 08, giving year-08-17 with day
        // 17.
        dateSheet.findViewById<NumberPicker>(R.id.npMonth).value = 7
        // The year is left at whatever the sheet offers, and the expected date is built from that
        // value.
        val year = dateSheet.findViewById<NumberPicker>(R.id.npYear).value
        dateSheet.findViewById<View>(R.id.btnDate).performClick()

        rows.getChildAt(1).findViewById<View>(R.id.clAS).performClick()
        val search = ShadowDialog.getLatestDialog()
        // Typing into the search box queries the sap district service named in the field's list
        // options.
        search.findViewById<EditText>(R.id.etSearch).setText("teb")
        val districts = search.findViewById<RecyclerView>(R.id.rvList)
        // lay runs inside the wait because the rows arrive with the answer and need a new layout
        // each time the condition is polled.
        TestSupport.waitFor("the districts") { lay(districts); districts.childCount > 0 }
        // The first match is sent by its sca_district_code, which the district key maps to; here
        // that is JKT02.
        districts.getChildAt(0).findViewById<View>(R.id.frameItem).performClick()

        rows.getChildAt(2).findViewById<View>(R.id.clAS).performClick()
        // The district search is still the latest dialog until the operator list arrives, so the
        // wait also requires a different dialog.
        TestSupport.waitFor("the operators") { ShadowDialog.getLatestDialog().let { it != search && it.findViewById<RecyclerView>(R.id.rvList) != null } }
        val operators = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvList)
        // Operator rows are matched by tvContent text. first throws if no row reads XL.
        lay(operators)
        (0 until operators.childCount).map { operators.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvContent).text == "XL" }.findViewById<View>(R.id.frameItem).performClick()

        // The container row is a LinearLayout that holds its own inputs as children.
        val names = rows.getChildAt(3) as LinearLayout
        // Only the required first name is typed; the optional last name stays empty.
        names.getChildAt(0).findViewById<EditText>(R.id.etInput).setText("Budi")
        form.findViewById<Button>(R.id.btnProcess).performClick()
        TestSupport.waitFor("the form's request") { sent("list") > 0 }
        val sentForm = Backend.requests.last { it.optJSONObject("form")?.optString("type") == "list" }.getJSONObject("form")
        assertEquals("$year-08-17", sentForm.getString("date"))
        assertEquals("JKT02", sentForm.getString("district"))
        // The auto_search field sends the chosen item as a JSON string, and its code is read back
        // out of that string.
        assertEquals("xl", JSONObject(sentForm.getString("operator")).getString("code"))
        assertEquals("Budi", sentForm.getString("first_name"))
    }

    /** The phone's contacts: one with a number written the international way. */
    @Test fun theListFiltersByChipAndSendsTheChosenProduct() {
        // formRequest builds a list request for the number and operator, and answer returns the
        // Backend's response to it, so the list opens as though the form had sent it.
        val item = V3Support.signedIn()
        val request = V3Support.formRequest("081234567890", "telkomsel")
        val list = V3Support.start(ActivitiesDynamicList::class.java, item, request, V3Support.answer(request))
        val products = list.findViewById<RecyclerView>(R.id.rvList)
        // Filter chips are the Buttons inside llFilter, and the one reading Data is tapped. first
        // throws if no chip reads Data.
        val chips = list.findViewById<LinearLayout>(R.id.llFilter)
        (0 until chips.childCount).map { chips.getChildAt(it) as Button }.first { it.text == "Data" }.performClick()
        lay(products)
        // After the Data chip, no shown product is named with Pulsa.
        assertTrue(V3Support.texts(products).none { it.startsWith("Pulsa") })
        products.getChildAt(0).findViewById<View>(R.id.cvProduct).performClick()

        val confirmation = next(list)
        assertEquals(ActivitiesConfirmation::class.java.name, confirmation.component!!.className)
        val sentRequest = JSONObject(confirmation.getStringExtra("request")!!)
        // The list turns the form type into confirmation and attaches the tapped product, which
        // must be one of the names shown.
        assertEquals("confirmation", sentRequest.getJSONObject("form").getString("type"))
        assertTrue(V3Support.texts(products).contains(sentRequest.getJSONObject("product").getString("name")))
    }

    @Test fun theConfirmationSetsAPriceRefusesAWrongPinAndPays() {
        val item = V3Support.signedIn()
        val request = V3Support.formRequest("081234567890", "telkomsel")
        // Uses the first product of the list answer as the chosen one.
        val product = V3Support.answer(request).getJSONArray("data").getJSONObject(0)
        // As the list hands it on: the chosen product under form.information and the list's form keys.
        request.put("product", product).getJSONObject("form").put("type", "confirmation").put("information", "product").put("action", "v3.ActivitiesConfirmation")
        val confirm = V3Support.start(ActivitiesConfirmation::class.java, item, request, V3Support.answer(request))
        val cards = confirm.findViewById<LinearLayout>(R.id.llConfirmation)
        // The confirmation rows are tagged with their content, so the number's row is found by its
        // tag.
        assertTrue(V3Support.texts(cards).contains("081234567890"))
        // A row's copy icon puts its content on the clipboard.
        (cards.findViewWithTag<View>("081234567890")).findViewById<View>(R.id.ivCopy).performClick()
        // The copy icon has put the number on the system clipboard as its first item.
        assertEquals("081234567890", (confirm.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString())

        confirm.findViewById<Button>(R.id.btnSetPrice).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val templates = dialog.findViewById<GridView>(R.id.priceTemplates)
        lay(templates)
        // Template 0 is taken, and it leads to the selling price of 15000 that is checked after
        // paying.
        templates.getChildAt(0).findViewById<View>(com.garranex.manis.mobile.payment.arba.R.id.framePrice).performClick()
        dialog.findViewById<View>(R.id.ok).performClick()
        assertTrue(confirm.findViewById<Button>(R.id.btnProcess).isEnabled)

        // Repeats the PIN round trip on the same confirmation screen, so both a wrong PIN and a
        // right one can go through one screen.
        fun pay(pin: String) {
            confirm.findViewById<Button>(R.id.btnProcess).performClick()
            val started = TestSupport.startedForResult(confirm)
            assertEquals(33, started.requestCode)
            val ask = started.intent
            val pinScreen = Robolectric.buildActivity(ActivitiesPin::class.java, ask).setup().get()
            val keys = pinScreen.findViewById<GridView>(R.id.gridViewPin)
            lay(keys)
            // Digits 1 to 9 sit at indices 0 to 8 and 0 at index 10, then index 11 is tapped last.
            for (digit in pin) keys.getChildAt(if (digit == '0') 10 else digit - '1').findViewById<View>(R.id.frameNumber).performClick()
            keys.getChildAt(11).findViewById<View>(R.id.frameNumber).performClick()
            val answer = shadowOf(pinScreen)
            shadowOf(confirm).receiveResult(ask, answer.resultCode, answer.resultIntent)
        }
        pay("111111")
        // The refusal may show in a dialog or on the screen itself. The latest dialog's view is
        // read when there is one, and the screen's view otherwise.
        TestSupport.waitFor("the refusal") { V3Support.texts(ShadowDialog.getLatestDialog()?.window?.decorView ?: confirm.window.decorView).contains("PIN yang Anda masukkan salah") }
        // A wrong PIN records no transaction.
        assertEquals(0, Backend.transactions.size)

        // After the refusal, the same screen still pays with the right PIN.
        pay("123456")
        val finish = next(confirm)
        assertEquals(ActivitiesFinish::class.java.name, finish.component!!.className)
        // The Backend stores selling_price as a string.
        assertEquals("15000", Backend.transactions.last().getString("selling_price"))
        assertEquals("success", JSONObject(finish.getStringExtra("response")!!).getString("status"))
    }
}
