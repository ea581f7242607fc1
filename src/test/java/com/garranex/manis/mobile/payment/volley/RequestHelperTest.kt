/*
 * Robolectric tests of RequestHelper against the test backend, both going through send. The first
 * grants the permissions through SigninSupport, waits for the answer, and checks that answer and
 * the last request the backend recorded. The second grants nothing and expects a permission
 * request with code 99 and no request on record.
 */
package com.garranex.manis.mobile.payment.volley

import androidx.appcompat.app.AppCompatActivity
import backend.Backend
import com.android.volley.Response
import com.garranex.manis.mobile.payment.SigninSupport
import com.garranex.manis.mobile.payment.TestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestHelperTest {
    /**
     * Stores a username and password in SigninSupport.pref, then sends a "login" request. Answers
     * go into the caller's list, while an error is thrown from the error listener, so a failed
     * request cannot pass as a missing answer.
     */
    private fun send(activity: AppCompatActivity, answers: ArrayList<JSONObject>) {
        SigninSupport.pref.set("username", "budi")
        SigninSupport.pref.set("password", "rahasia1")
        RequestHelper.init(activity, Backend.url)
            .sendRequest(JSONObject().put("service", "login"), Response.Listener<JSONObject> { answers.add(it) }, Response.ErrorListener { throw it })
    }

    @Test fun sendsTheRequestWithDeviceAndAccountData() {
        TestSupport.backend()
        SigninSupport.grantPermissions()
        val answers = ArrayList<JSONObject>()
        send(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get(), answers)
        TestSupport.waitFor("the answer") { answers.isNotEmpty() }
        assertEquals("success", answers[0].getString("status"))
        val request = Backend.requests.last()
        assertEquals("budi", request.getString("username"))
        // Each key is the assertion's message, so a failure names the missing one.
        for (key in listOf("timestamp", "accounts", "application", "device", "sim")) assertTrue(key, request.has(key))
    }

    @Test fun withoutThePermissionsItAsksForThemAndSendsNothing() {
        TestSupport.backend()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        send(activity, ArrayList())
        assertEquals(99, shadowOf(activity).lastRequestedPermission.requestCode)
        assertTrue(Backend.requests.isEmpty())
    }
}
