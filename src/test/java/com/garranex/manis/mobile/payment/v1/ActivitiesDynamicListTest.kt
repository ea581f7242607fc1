package com.garranex.manis.mobile.payment.v1

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import backend.Backend
import backend.Core
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.PayFixture.dialog
import com.garranex.manis.mobile.payment.v1.PayFixture.tapRow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class ActivitiesDynamicListTest {
    @Test fun theOperatorsProductsAreFilteredAndTheTappedOneIsAskedFor() {
        val backend = PayFixture.signIn()
        val form = PayFixture.open(ActivitiesDynamicForm::class.java, PayFixture.menu("pay_pulsa"))
        TestSupport.waitFor("own number filled in") { ActivitiesMaster.jsonMParameter.getJSONObject("act_dynamicform_form").getJSONArray("list").getJSONObject(0).optString("value") == "081234567890" }
        form.findViewById<Button>(R.id.btnSimpan).performClick()
        val list = PayFixture.next(form, ActivitiesDynamicList::class.java)
        val items = list.findViewById<ListView>(R.id.listItem)
        assertEquals(3, items.adapter.count)

        list.findViewById<FrameLayout>(R.id.frameFilter).findViewById<FrameLayout>(R.id.frameSelect).performClick()
        tapRow(dialog().findViewById(R.id.listItem), 2, R.id.frameRow)
        TestSupport.waitFor("Data products only") { items.adapter.count == 1 }
        tapRow(items, 0, R.id.frameItem)
        PayFixture.next(list, ActivitiesInformation::class.java)
        val asked = backend.requests.last()
        assertEquals("inquiry", asked.getString("type"))
        assertEquals("TSELD5", asked.getJSONObject("product").getString("code"))
    }

    @Test fun aDownlinesPopupOpensTheSidebarMenuForItsNumber() {
        PayFixture.signIn()
        ActivitiesMaster.jsonSidebar = Core.configuration().getJSONArray("sidebar")
        val request = JSONObject("""{"service":"downline","type":"list","action":"ActivitiesDynamicList","user":{"user_username":"budi"}}""")
        val list = PayFixture.open(ActivitiesDynamicList::class.java, PayFixture.menu("pay_downline"), request, JSONObject(Backend.answer(request.toString())))
        val items = list.findViewById<ListView>(R.id.listItem)
        items.adapter.getView(0, null, items).findViewById<ImageView>(R.id.ivMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(1))
        val form = PayFixture.next(list, ActivitiesDynamicForm::class.java)
        assertEquals("081355556666", form.findViewById<LinearLayout>(R.id.linearContainer).getChildAt(0).findViewById<EditText>(R.id.etInput).text.toString())

        // The products list it opens next leaves the downline list below it with its own two rows.
        form.findViewById<Button>(R.id.btnSimpan).performClick()
        assertEquals(3, PayFixture.next(form, ActivitiesDynamicList::class.java).findViewById<ListView>(R.id.listItem).adapter.count)
        assertEquals(2, items.adapter.count)
    }
}
