/*
 * Opens the profile screen with a one-field item for e-mail, validated by its "email" system rule,
 * plus a response holding the current value. The test edits the row through its dialog. An invalid
 * value is refused with the item's own message, a valid one appears in the row, and the toolbar
 * check sends a write request that updates the user's record in the backend.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivitiesProfileTest {
    /**
     * mParameter is stored as a JSON string, not a nested object, because of the toString call
     * that closes it.
     */
    private val item = JSONObject().put("mTitle", "Profile").put("mSystemMenu", "user_profile").put("mParameter", JSONObject()
        .put("timeout", 30000).put("act_profile_title", "Profile").put("act_profile_subtitle", "Your data").put("act_profile_background", "#FFFFFF")
        .put("list", org.json.JSONArray().put(JSONObject().put("key", "E-mail").put("value", "email")
            .put("inputType", "textEmailAddress").put("system", "email").put("message", "Enter a valid e-mail")))
        .toString())

    @Test fun anEditedRowIsSentAsAWriteRequest() {
        HomeSupport.signIn()
        // The "response" extra supplies current values keyed by each list entry's "value" name.
        val screen = Robolectric.buildActivity(ActivitiesProfile::class.java, Intent(HomeSupport.app, ActivitiesProfile::class.java)
            .putExtra("data", item.toString()).putExtra("response", """{"email":"budi@mail.id"}""")).setup().get()
        val list = screen.findViewById<ListView>(R.id.listItem)
        // Clicking the item opens the edit dialog for that field.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's input id comes from the arba package's R class, not the app's own.
        dialog.findViewById<EditText>(com.garranex.manis.mobile.payment.arba.R.id.etPin).setText("budi-at-mail")
        dialog.findViewById<ImageView>(R.id.ivCheck).performClick()
        // The refusal keeps the dialog open, so the same input is filled again below.
        assertEquals("Enter a valid e-mail", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(com.garranex.manis.mobile.payment.arba.R.id.etPin).setText("budi@baru.id")
        dialog.findViewById<ImageView>(R.id.ivCheck).performClick()
        assertEquals("budi@baru.id", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.tvProfileValue).text.toString())

        HomeSupport.menu(screen, R.id.menuCheck)
        // The save is asynchronous, so the test polls the user's stored record until the new
        // e-mail appears.
        TestSupport.waitFor("the saved profile") { Backend.users["budi"]!!.optString("email") == "budi@baru.id" }
        assertEquals("write", Backend.requests.last().getString("type"))
    }
}
