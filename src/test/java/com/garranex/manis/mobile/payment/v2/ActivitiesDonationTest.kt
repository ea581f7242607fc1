package com.garranex.manis.mobile.payment.v2

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.TravelSupport
import com.garranex.manis.mobile.payment.TravelSupport.row
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ActivitiesDonationTest {
    @Before fun setUp() = TravelSupport.configure()

    private fun donors(list: RecyclerView) = row(list, 0).findViewById<TextView>(R.id.tvDonationSum).text.toString()

    @Test fun aDonationIsTakenFromTheBalanceAndTheRefreshedListCountsIt() {
        val donation = TravelSupport.open(ActivitiesDonation::class.java, TravelSupport.menu(ActivitiesDonation::class.java, "donation")).get()
        val list = donation.findViewById<RecyclerView>(R.id.rvList)
        TestSupport.waitFor("the causes") { list.adapter?.itemCount == 2 }
        assertEquals("41 donatur", donors(list))
        // 22.500.000 of 50.000.000 collected
        assertEquals(45, row(list, 0).findViewById<ProgressBar>(R.id.pbDonationProgress).progress)

        row(list, 0).findViewById<View>(R.id.btnDonation).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.etDonationNominal).setText("50000")
        sheet.findViewById<Button>(R.id.btnDonation).performClick()
        TestSupport.waitFor("the donation") { Backend.transactions.isNotEmpty() }
        assertEquals(4_950_000L, Backend.users["budi"]!!.getLong("balance"))
        assertEquals("dnp-01", Backend.transactions.single().getString("dnp_id"))

        val lists = Backend.requests.count { it.optString("type") == "list" }
        donation.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menuRefresh, 0)
        TestSupport.waitFor("the refreshed list") { Backend.requests.count { it.optString("type") == "list" } > lists && list.adapter?.itemCount == 2 && donors(list) == "42 donatur" }
    }
}
