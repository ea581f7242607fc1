/*
 * Checks Home's transaction tab under Robolectric: the date filter, the status and text filters on
 * the result list, receipt printing, and the table screen with its search. Each test signs in,
 * opens Home and selects tab 1. It then opens the filter through the toolbar menu and picks a
 * range in the date dialogs, which sets the range the next request sends. The list checks lay the
 * RecyclerView out by hand, because its rows exist as children only after a measure and layout
 * pass.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FragmentsTransactionTest {

    private fun transactionTab(): ActivitiesHome {
        HomeSupport.signIn()
        val home = HomeSupport.home()
        // Tab index 1 holds the transaction list; getTabAt returns null past the last tab, and the
        // !! turns that into a failure.
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        TestSupport.waitFor { true }
        return home
    }

    /** Picks [date] (year, month 1-12, day) in the date dialog that [value]'s row opens. */
    private fun pick(value: TextView, year: Int, month: Int, day: Int) {
        (value.parent as View).performClick()
        // Clicking the row around value must open a DatePickerDialog; the cast fails if the latest
        // dialog is any other kind.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from 0, so May, passed as 5, becomes 4.
        dialog.updateDate(year, month - 1, day)
        // Pressing the positive button is what hands the date to the screen; updateDate alone only
        // moves the picker.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { true }
    }

    private fun laidOut(rv: RecyclerView): RecyclerView {
        // Both sizes are EXACTLY, which gives the list a 480 by 2000 box tall enough to bind the
        // first rows, so getChildAt(0) returns the top row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 2000)
        return rv
    }

    @Test fun listsTheUsersTransactionsOfADateRangeFiltersThemByStatusAndPrintsOne() {
        val home = transactionTab()
        HomeSupport.menu(home, R.id.menuFilter)
        assertEquals(View.VISIBLE, home.findViewById<LinearLayout>(R.id.linearFilter).visibility)
        pick(home.findViewById(R.id.tvDateFromValue), 2024, 5, 1)
        pick(home.findViewById(R.id.tvDateToValue), 2024, 5, 31)
        home.findViewById<ImageView>(R.id.ivDateSearch).performClick()

        val rv = home.findViewById<RecyclerView>(R.id.rvListItem)
        TestSupport.waitFor("the list") { rv.adapter != null }
        // The request carries the picked dates as year-month-day with leading zeros, for example 1
        // May 2024 as 2024-05-01, and that range returns four transactions.
        assertEquals("2024-05-01" to "2024-05-31", Backend.requests.last().let { it.getString("date_from") to it.getString("date_to") })
        assertEquals(4, rv.adapter!!.itemCount)

        // The W status button narrows the list to one transaction, whose title is then read from
        // the first laid-out row.
        home.findViewById<Button>(R.id.btnStatusW).performClick()
        TestSupport.waitFor("the waiting ones") { rv.adapter!!.itemCount == 1 }
        assertEquals("Pulsa 50,000", laidOut(rv).getChildAt(0).findViewById<TextView>(R.id.ppobTvTitle).text.toString())
        // Setting etFilter to empty must bring all four rows back.
        home.findViewById<EditText>(R.id.etFilter).setText("")
        TestSupport.waitFor("all again") { rv.adapter!!.itemCount == 4 }

        // newest first: the BPJS payment succeeded, so it can be printed
        laidOut(rv).getChildAt(0).findViewById<TextView>(R.id.ppobTvPrint).performClick()
        // The print tap starts ActivitiesFinish with the receipt in the response extra and the
        // menu item in data.
        val finish = HomeSupport.nextStarted(home)
        assertEquals(ActivitiesFinish::class.java.name, finish.component!!.className)
        val receipt = JSONObject(finish.getStringExtra("response")!!)
        assertEquals("TRX240512004", receipt.getString("trx_id"))
        // Entry 3 of the print body holds the formatted amount.
        assertEquals("Rp. 150,000", receipt.getJSONObject("print").getJSONArray("body").getJSONObject(3).getString("value"))
        assertEquals("home", JSONObject(finish.getStringExtra("data")!!).getString("mSystemMenu"))
    }

    @Test fun tableShowsTheRangeAndSearchesIt() {
        val home = transactionTab()
        HomeSupport.menu(home, R.id.menuFilter)
        pick(home.findViewById(R.id.tvDateFromValue), 2024, 5, 1)
        pick(home.findViewById(R.id.tvDateToValue), 2024, 5, 31)
        HomeSupport.menu(home, R.id.menuTable)

        // The table activity is built from the intent Home started, so it receives the range
        // picked above.
        val table = Robolectric.buildActivity(ActivitiesTable::class.java, HomeSupport.nextStarted(home)).setup().get()
        val container = table.findViewById<FrameLayout>(R.id.container)
        // Cells are found by tag; fixedBody-0 is the first body cell of the fixed column, here the
        // first transaction's id.
        assertEquals("TRX240501001", container.findViewWithTag<TextView>("fixedBody-0").text.toString())

        table.findViewById<FloatingActionButton>(R.id.fabFilter).performClick()
        val filter = ShadowDialog.getLatestDialog()
        filter.findViewById<EditText>(R.id.etFilter).setText("BPJS")
        filter.findViewById<ImageView>(R.id.ivSearch).performClick()
        // The search text goes to the server as "search", and the table is drawn again with the
        // matching transaction first.
        TestSupport.waitFor("the search") { container.findViewWithTag<TextView>("fixedBody-0")?.text?.toString() == "TRX240512004" }
        assertEquals("BPJS", Backend.requests.last().getString("search"))
    }

    @Test fun tableOfARangeWithoutTransactionsShowsTheServersMessage() {
        val home = transactionTab()
        // No date range is picked here, and the server's answer is shown as a dialog titled No
        // transactions.
        HomeSupport.menu(home, R.id.menuTable)
        TestSupport.waitFor("the answer") { ShadowDialog.getLatestDialog() != null }
        assertEquals("No transactions", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvTitle).text.toString())
    }
}
