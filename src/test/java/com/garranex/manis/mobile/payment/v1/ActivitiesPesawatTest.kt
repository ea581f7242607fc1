/*
 * Drives the flight screens through the FlightSupport and TravelSupport helpers against the
 * backend fixture: the search form, the availability list with outbound and return choices,
 * pricing, and booking. Each test reads Backend.requests to check what was sent last.
 * TravelSupport.configure runs before every test, and one test configures again with a smaller
 * balance. The checks cover the search parameters, combined round-trip pricing, a repeated pick, a
 * balance too low, and the passenger data that booking sends or refuses when incomplete.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.garranex.manis.mobile.payment.FlightSupport
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TravelSupport
import com.garranex.manis.mobile.payment.TravelSupport.follow
import com.garranex.manis.mobile.payment.TravelSupport.row
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ActivitiesPesawatTest {
    /**
     * Runs before each test, so every test starts from the same configured backend.
     */
    @Before fun setUp() = TravelSupport.configure()

    /**
     * The most recent request, which is the one each check reads.
     */
    private fun sent() = Backend.requests.last()

    @Test fun theSearchAsksForTheChosenRouteDatePassengersAndClass() {
        val pesawat = FlightSupport.pesawat()
        FlightSupport.airport(pesawat, R.id.frameOrigin, "surabaya")
        FlightSupport.airport(pesawat, R.id.frameDestination, "jakarta")
        // The switch swaps the two airports, so the request below goes from CGK to SUB.
        pesawat.findViewById<View>(R.id.fabSwitch).performClick()
        // A date a week ahead keeps the departure in the future whenever the test runs.
        val week = Calendar.getInstance().apply { add(Calendar.DATE, 7) }
        pesawat.findViewById<View>(R.id.frameDeparture).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // updateDate takes Calendar's zero-based month, so Calendar.MONTH is passed as it is.
            updateDate(week.get(Calendar.YEAR), week.get(Calendar.MONTH), week.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The dialog's choice reaches the form through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        FlightSupport.passengers(pesawat, 2, 1)
        assertEquals("2 Dewasa, 1 Anak", pesawat.findViewById<TextView>(R.id.tvPassengersSubtitle).text.toString())
        pesawat.findViewById<View>(R.id.frameSeatClass).performClick()
        // Row 1 of the seat class list is the one sent as B.
        row(ShadowDialog.getLatestDialog().findViewById(R.id.rvListItem), 1).findViewById<View>(R.id.frameItem).performClick()
        val available = FlightSupport.find(pesawat)

        val params = sent().getJSONObject("params")
        val date = params.getJSONArray("journeyDates").getJSONObject(0)
        assertEquals("CGK-SUB", date.getString("originCode") + "-" + date.getString("destinationCode"))
        // The date is compared as MM-dd only.
        assertEquals(SimpleDateFormat("MM-dd").format(week.time), date.getString("departureDate"))
        assertEquals(2, params.getJSONObject("paxTypeCount").getInt("ADT"))
        assertEquals(1, params.getJSONObject("paxTypeCount").getInt("CHD"))
        assertEquals("B", params.getJSONObject("seatClass").getString("content"))
        // Only the direct Garuda flight sells business seats on that route.
        FlightSupport.flights(available, 1)
    }

    @Test fun outboundThenReturnArePricedTogether() {
        // Two adults, one child, round trip.
        val available = FlightSupport.search(2, 1, true)
        FlightSupport.flights(available, 3)
        FlightSupport.select(available, 0)
        // After the outbound pick, the selected frame shows it and the list switches to the single
        // return flight.
        assertEquals(View.VISIBLE, available.findViewById<View>(R.id.frameSelected).visibility)
        FlightSupport.flights(available, 1)
        // Changing the outbound choice steps back to the outbound list.
        available.findViewById<View>(R.id.tvSelectedChange).performClick()
        assertEquals(View.GONE, available.findViewById<View>(R.id.frameSelected).visibility)
        FlightSupport.flights(available, 3)
        FlightSupport.select(available, 1)
        FlightSupport.flights(available, 1)
        // The detail of the single return flight, priced for all three travellers.
        val detail = FlightSupport.detail(available, 0)
        assertEquals("Garuda Indonesia", detail.findViewById<TextView>(R.id.tvAirline).text.toString())
        // 2 x 830.000 + 625.000 for the return flight
        assertEquals("2,285,000", detail.findViewById<TextView>(R.id.tvPriceTotal).text.toString().filter { it.isDigit() || it == ',' })
        // Picking the return flight sends the price request, and follow builds the price screen it
        // opens.
        FlightSupport.select(available, 0)
        val book = follow(available, ActivitiesPesawatPriceAndBook::class.java).get()

        val journeys = sent().getJSONObject("params").getJSONArray("journeys")
        assertEquals("air:price", sent().getString("method"))
        // Journeys go out in order: outbound 6570 first, return 307 second.
        assertEquals("6570", journeys.getJSONObject(0).getJSONArray("segments").getJSONObject(0).getJSONObject("flightDesignator").getString("flightNumber"))
        assertEquals("307", journeys.getJSONObject(1).getJSONArray("segments").getJSONObject(0).getJSONObject("flightDesignator").getString("flightNumber"))
        // 2 x (720.000 + 830.000) for the adults, 540.000 + 625.000 for the child
        assertEquals("4,265,000", book.findViewById<TextView>(R.id.tvPriceTotal).text.toString().filter { it.isDigit() || it == ',' })
        // One passenger row per traveller, two adults plus one child.
        assertEquals(3, book.findViewById<LinearLayout>(R.id.linearPassengersContainer).childCount)
    }

    @Test fun aFlightPickedAgainIsPricedAlone() {
        val available = FlightSupport.search(1, 0, false)
        FlightSupport.flights(available, 3)
        // Opens the detail of flight 0 and picks it, then does the same for flight 1, draining the
        // started screen each time.
        for (position in 0..1) {
            FlightSupport.detail(available, position)
            FlightSupport.select(available, position)
            HomeSupport.nextStarted(available)
        }
        val journeys = sent().getJSONObject("params").getJSONArray("journeys")
        // Only the second pick is priced: one journey, flight 6570, rather than both picks.
        assertEquals(1, journeys.length())
        assertEquals("6570", journeys.getJSONObject(0).getJSONArray("segments").getJSONObject(0).getJSONObject("flightDesignator").getString("flightNumber"))
    }

    @Test fun aFlightCostingMoreThanTheBalanceIsNotPriced() {
        // A balance of 1,000,000 is less than two seats on the first flight cost, so selecting it
        // stops with a toast.
        TravelSupport.configure(balance = 1_000_000)
        val available = FlightSupport.search(2, 0, false)
        FlightSupport.flights(available, 3)
        FlightSupport.detail(available, 0)
        // Request count before the pick. It must not grow.
        val asked = Backend.requests.size
        FlightSupport.select(available, 0)
        assertEquals("Saldo anda tidak cukup", ShadowToast.getTextOfLatestToast())
        assertEquals(asked, Backend.requests.size)
    }

    @Test fun bookingSendsTheContactAndEveryPassenger() {
        // booked(2) books two passengers and returns the payment screen.
        val payment = FlightSupport.booked(2)
        val book = sent().getJSONObject("params")
        assertEquals("air:book", sent().getString("service"))
        assertEquals("Andi", book.getJSONObject("agencyInfo").getJSONArray("contactNames").getJSONObject(0).getString("givenName"))
        val names = book.getJSONObject("custInfo").getJSONArray("paxNames")
        assertEquals(2, names.length())
        assertEquals("Penumpang2", names.getJSONObject(1).getString("givenName"))
        assertEquals("mr", names.getJSONObject(1).getString("title"))
        // The last stored transaction holds the booking result, whose status is HOLD while payment
        // is awaited.
        assertEquals("HOLD", Backend.transactions.last().getJSONObject("result").getJSONArray("pnrs").getJSONObject(0).getString("bookingStatus"))
        assertEquals("Menunggu pembayaran", payment.findViewById<TextView>(R.id.tvStatusValue).text.toString())
    }

    @Test fun bookingWithAPassengerLeftEmptyIsRefused() {
        // priced(2) returns the price screen's controller before any passenger is filled.
        val controller = FlightSupport.priced(2)
        val book = controller.get()
        book.findViewById<View>(R.id.ivContactsAdd).performClick()
        // Only the contact is filled in. Both passengers stay empty.
        FlightSupport.form(controller, "Andi", "Wijaya", "081234567890", "andi@example.com")
        val asked = Backend.requests.size
        book.findViewById<Button>(R.id.btnAction).performClick()
        assertEquals("Data penumpang belum diisi semua", ShadowToast.getTextOfLatestToast())
        // The refusal comes before any request is sent.
        assertEquals(asked, Backend.requests.size)
    }
}
