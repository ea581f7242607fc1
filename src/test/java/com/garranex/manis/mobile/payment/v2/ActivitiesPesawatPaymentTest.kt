package com.garranex.manis.mobile.payment.v2

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.garranex.manis.mobile.payment.FlightSupport
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.TravelSupport
import com.garranex.manis.mobile.payment.TravelSupport.follow
import com.garranex.manis.mobile.payment.TravelSupport.row
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivitiesPesawatPaymentTest {
    @Before fun setUp() = TravelSupport.configure()

    private fun pnr(): JSONObject = Backend.transactions.last().getJSONObject("result").getJSONArray("pnrs").getJSONObject(0)
    private fun status(payment: ActivitiesPesawatPayment) = payment.findViewById<TextView>(R.id.tvStatusValue).text.toString()

    private fun pay(payment: ActivitiesPesawatPayment) {
        payment.findViewById<Button>(R.id.btnPay).performClick()
        TestSupport.waitFor("the payment answer") { payment.findViewById<View>(R.id.frameProgressBar).visibility == View.GONE }
    }

    @Test fun payingTicketsTheBookingFromTheBalance() {
        val payment = FlightSupport.booked(1)
        val cost = pnr().getJSONObject("bookingSummary").getLong("totalCost")
        pay(payment)
        assertEquals("TICKETED", pnr().getString("bookingStatus"))
        assertEquals("Tiket terbit", status(payment))
        assertEquals(5_000_000 - cost, Backend.users["budi"]!!.getLong("balance"))
        assertEquals(View.VISIBLE, payment.findViewById<View>(R.id.btnPrint).visibility)
    }

    @Test fun payingARoundTripTicketsBothLegs() {
        val payment = FlightSupport.booked(1, roundTrip = true)
        val pnrs = Backend.transactions.last().getJSONObject("result").getJSONArray("pnrs")
        assertEquals(2, pnrs.length())
        payment.findViewById<Button>(R.id.btnPay).performClick()
        TestSupport.waitFor("both legs ticketed") { (0 until 2).all { pnrs.getJSONObject(it).getString("bookingStatus") == "TICKETED" } }
    }

    @Test fun aBalanceTooLowToPayLeavesTheBookingOnHold() {
        val payment = FlightSupport.booked(1)
        Backend.users["budi"]!!.put("balance", 100_000)
        pay(payment)
        assertEquals("HOLD", pnr().getString("bookingStatus"))
        assertEquals("Menunggu pembayaran", status(payment))
        assertEquals(100_000L, Backend.users["budi"]!!.getLong("balance"))
    }

    @Test fun theBookingsListOpensABookingToPay() {
        FlightSupport.booked(1)
        val pesawat = FlightSupport.pesawat()
        pesawat.findViewById<Button>(R.id.btnTransaction).performClick()
        val list = follow(pesawat, ActivitiesPesawatTransaction::class.java).get().findViewById<RecyclerView>(R.id.rvListItem)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("CGK", row(list, 0).findViewById<TextView>(R.id.tvGoOriginCode).text.toString())
        row(list, 0).findViewById<View>(R.id.cvItem).performClick()
        val payment = follow(list.context as ActivitiesPesawatTransaction, ActivitiesPesawatPayment::class.java).get()
        assertEquals(pnr().getString("bookingCode"), payment.findViewById<TextView>(R.id.tvBookingCodeValue).text.toString())
    }

    @Test fun theLayoutOnlyFlightSearchAndHistoryScreensOpen() {
        for (type in listOf(ActivitiesPesawat::class.java, ActivitiesHistory::class.java))
            assertEquals(false, Robolectric.buildActivity(type).setup().get().isFinishing)
    }
}
