package com.garranex.manis.mobile.payment

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.NumberPicker
import androidx.recyclerview.widget.RecyclerView
import com.garranex.manis.mobile.payment.TravelSupport.follow
import com.garranex.manis.mobile.payment.TravelSupport.open
import com.garranex.manis.mobile.payment.TravelSupport.row
import com.garranex.manis.mobile.payment.v1.ActivitiesDynamicForm
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawat
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawatAvailable
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawatDetail
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawatPriceAndBook
import com.garranex.manis.mobile.payment.v1.ActivitiesSearch
import com.garranex.manis.mobile.payment.v2.ActivitiesPesawatPayment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The flight screens as a user goes through them, each step ending on the screen the app opens next. */
object FlightSupport {
    fun pesawat(): ActivitiesPesawat = open(ActivitiesPesawat::class.java, TravelSupport.menu(ActivitiesPesawat::class.java, "pesawat")).get()

    /** Picks the first airport the search screen finds for [text], through the row [frame] opens it from. */
    fun airport(pesawat: ActivitiesPesawat, frame: Int, text: String) {
        pesawat.findViewById<View>(frame).performClick()
        val asked = TestSupport.startedForResult(pesawat)
        val search = open(ActivitiesSearch::class.java, asked.intent).get()
        search.findViewById<EditText>(R.id.etSearch).setText(text)
        search.findViewById<Button>(R.id.btnSearch).performClick()
        val found = search.findViewById<ListView>(R.id.listItem)
        TestSupport.waitFor("airports found") { (found.adapter?.count ?: 0) > 0 }
        found.adapter.getView(0, null, found).findViewById<View>(R.id.frameRow).performClick()
        shadowOf(pesawat).receiveResult(asked.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
    }

    fun passengers(pesawat: ActivitiesPesawat, adults: Int, children: Int) {
        pesawat.findViewById<View>(R.id.framePassengers).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<NumberPicker>(R.id.npAdult).value = adults
        sheet.findViewById<NumberPicker>(R.id.npChild).value = children
        sheet.findViewById<Button>(R.id.btnSelect).performClick()
    }

    /** Search pressed on [pesawat]; the list of flights it opens. */
    fun find(pesawat: ActivitiesPesawat): ActivitiesPesawatAvailable {
        pesawat.findViewById<Button>(R.id.btnAction).performClick()
        return follow(pesawat, ActivitiesPesawatAvailable::class.java).get()
    }

    /** The default route (CGK to SUB, today, economy) for [adults] and [children]. */
    fun search(adults: Int, children: Int, roundTrip: Boolean): ActivitiesPesawatAvailable {
        val pesawat = pesawat()
        passengers(pesawat, adults, children)
        pesawat.findViewById<CompoundButton>(R.id.switchRoundTrip).isChecked = roundTrip
        pesawat.findViewById<EditText>(R.id.etAdmin).setText("5000")
        return find(pesawat)
    }

    fun flights(available: ActivitiesPesawatAvailable, count: Int): RecyclerView {
        val list = available.findViewById<RecyclerView>(R.id.rvListItem)
        TestSupport.waitFor("$count flights") { list.adapter?.itemCount == count }
        return list
    }

    /** Opens the detail of flight [position] (its fare tab works out the cost) and comes back. */
    fun detail(available: ActivitiesPesawatAvailable, position: Int): ActivitiesPesawatDetail {
        row(available.findViewById(R.id.rvListItem), position).findViewById<View>(R.id.tvDetail).performClick()
        return follow(available, ActivitiesPesawatDetail::class.java).get()
    }

    fun select(available: ActivitiesPesawatAvailable, position: Int) =
        row(available.findViewById(R.id.rvListItem), position).findViewById<View>(R.id.cvItem).performClick()

    /** One way or [roundTrip], [adults] adults: each leg's first flight's detail, then selected; the booking screen it prices into. */
    fun priced(adults: Int, roundTrip: Boolean = false): ActivityController<ActivitiesPesawatPriceAndBook> {
        val available = search(adults, 0, roundTrip)
        for (count in if (roundTrip) listOf(3, 1) else listOf(3)) {
            flights(available, count)
            detail(available, 0)
            select(available, 0)
        }
        return follow(available, ActivitiesPesawatPriceAndBook::class.java)
    }

    /**
     * Fills the form the booking screen opened for result with [values] (a select row takes its
     * first choice) and hands its answer back; the booking screen is paused meanwhile, as behind
     * any screen it starts.
     */
    fun form(controller: ActivityController<out Activity>, vararg values: String) {
        val book = controller.pause().get()
        val asked = TestSupport.startedForResult(book)
        val form = open(ActivitiesDynamicForm::class.java, asked.intent).get()
        val rows = form.findViewById<LinearLayout>(R.id.linearContainer)
        for (i in values.indices) {
            val row = rows.getChildAt(i)
            if (row.findViewById<View>(R.id.frameSelect).visibility == View.VISIBLE) {
                row.findViewById<FrameLayout>(R.id.frameSelect).performClick()
                val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listItem)
                list.adapter.getView(0, null, list).findViewById<View>(R.id.frameRow).performClick()
            } else row.findViewById<EditText>(R.id.etInput).setText(values[i])
        }
        form.findViewById<Button>(R.id.btnSimpan).performClick()
        shadowOf(book).receiveResult(asked.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        controller.resume()
    }

    /** A contact and every passenger filled in, then Book; the payment screen it opens. */
    fun booked(adults: Int, roundTrip: Boolean = false): ActivitiesPesawatPayment {
        val controller = priced(adults, roundTrip)
        val book = controller.get()
        book.findViewById<View>(R.id.ivContactsAdd).performClick()
        form(controller, "Andi", "Wijaya", "081234567890", "andi@example.com")
        val passengers = book.findViewById<LinearLayout>(R.id.linearPassengersContainer)
        for (i in 0 until passengers.childCount) {
            passengers.getChildAt(i).findViewById<View>(R.id.clPassengers).performClick()
            form(controller, "mr", "Penumpang${i + 1}", "Wijaya", "08123456780$i", "p$i@example.com")
        }
        book.findViewById<Button>(R.id.btnAction).performClick()
        return follow(book, ActivitiesPesawatPayment::class.java).get()
    }
}
