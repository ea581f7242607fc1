/*
 * Tests the area lookup. The form's select row starts the search screen for a result, and the test
 * builds that screen from the recorded intent, searches and taps the single match. The test then
 * hands the search result back to the form itself. The form must then show the area's display name
 * while the payment request carries the area's code.
 */
package com.garranex.manis.mobile.payment.v1

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.PayFixture.tapRow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivitiesSearchTest {
    @Test fun theFoundRowGoesBackIntoTheForm() {
        val backend = PayFixture.signIn()
        val form = PayFixture.open(ActivitiesDynamicForm::class.java, PayFixture.menu("pay_pdam"))
        val rows = form.findViewById<LinearLayout>(R.id.linearContainer)
        rows.getChildAt(0).findViewById<FrameLayout>(R.id.frameSelect).performClick()
        // startedForResult returns the start the form recorded, whose intent builds the search
        // screen and is matched again when the result is delivered.
        val asked = TestSupport.startedForResult(form)
        val search = Robolectric.buildActivity(ActivitiesSearch::class.java, asked.intent).setup().get()
        search.findViewById<EditText>(R.id.etSearch).setText("bandung")
        search.findViewById<Button>(R.id.btnSearch).performClick()
        val found = search.findViewById<ListView>(R.id.listItem)
        // Results arrive asynchronously and the adapter may still be null, so the count is read
        // with a safe call.
        TestSupport.waitFor("areas found") { found.adapter?.count == 1 }
        tapRow(found, 0, R.id.frameRow)
        // receiveResult delivers the search screen's result code and intent to the form as if the
        // platform returned them.
        shadowOf(form).receiveResult(asked.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertEquals("PDAM Kota Bandung", rows.getChildAt(0).findViewById<TextView>(R.id.tvSelect).text.toString())

        rows.getChildAt(1).findViewById<EditText>(R.id.etInput).setText("0099812")
        form.findViewById<Button>(R.id.btnSimpan).performClick()
        PayFixture.next(form, ActivitiesInformation::class.java)
        // The row shows the area's name, but the request sends its code.
        assertEquals("PDAM-BDG", backend.requests.last().getString("area"))
    }
}
