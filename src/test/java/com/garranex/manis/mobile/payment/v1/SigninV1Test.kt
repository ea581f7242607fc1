/*
 * Runs the v1 sign-in screens against the backend that TestSupport starts, with configuration
 * stored by SigninSupport.configure. Most tests start at ActivitiesUserChecking with permissions
 * already granted, fill its fields and follow the intents it starts. Each next activity is built
 * from that intent, so it gets the same extras. Success is read from the started class, the stored
 * preferences and the backend's user records; the register and OTP tests take the PIN and code
 * they expect from those records.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.SigninSupport
import com.garranex.manis.mobile.payment.SigninSupport.nextStarted
import com.garranex.manis.mobile.payment.SigninSupport.pref
import com.garranex.manis.mobile.payment.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The v1 copies of the sign-in flow, each started as its own caller starts it. */
@RunWith(RobolectricTestRunner::class)
class SigninV1Test {

    private fun userChecking(permissions: Boolean = true): ActivitiesUserChecking {
        SigninSupport.configure()
        // Permissions are granted before the activity is built, because the permission panel is
        // expected only while they are missing.
        if (permissions) SigninSupport.grantPermissions()
        return Robolectric.buildActivity(ActivitiesUserChecking::class.java).setup().get()
    }

    @Test fun logInOpensHome() {
        val activity = userChecking()
        activity.findViewById<EditText>(R.id.etUsername).setText("budi")
        activity.findViewById<EditText>(R.id.etPassword).setText("rahasia1")
        activity.findViewById<CheckBox>(R.id.chkTermsCondition).isChecked = true
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(ActivitiesHome::class.java.name, nextStarted(activity).component!!.className)
        // isLogin is stored as the string "true".
        assertEquals("true", pref["isLogin"])
    }

    @Test fun thePermissionPanelAsksThroughPermissions() {
        val activity = userChecking(permissions = false)
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.linearPermission).visibility)
        activity.findViewById<Button>(R.id.btnPermission).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        // The result below is delivered with the same request code the activity asked with.
        assertEquals(35, asked.requestCode)
        SigninSupport.grantPermissions()
        // The grants are applied before the callback, and the results array reports three of them
        // as granted; afterwards the permission panel must be hidden and the input fields shown.
        activity.onRequestPermissionsResult(35, asked.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.linearPermission).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.linearInput).visibility)
    }

    @Test fun registerShowsTheIssuedPin() {
        val activity = userChecking()
        activity.findViewById<TextView>(R.id.tvRegisterAction).performClick()
        // Each step's screen is built from the intent the previous screen started.
        val matching = Robolectric.buildActivity(ActivitiesUserMatching::class.java, nextStarted(activity)).setup().get()
        matching.findViewById<EditText>(R.id.etNama).setText("Rina Wati")
        matching.findViewById<EditText>(R.id.etMsisdn).setText("081311113333")
        // Pressing No on the confirmation leads to the success screen, whose PIN must match the
        // one the backend issued for the new number.
        matching.findViewById<Button>(R.id.btnConfirmationNo).performClick()
        val success = Robolectric.buildActivity(ActivitiesUserAuthSuccess::class.java, nextStarted(matching)).setup().get()
        assertEquals(Backend.users["081311113333"]!!.getString("pin"), success.findViewById<TextView>(R.id.tvValuePin).text.toString())
        assertEquals(View.VISIBLE, success.findViewById<LinearLayout>(R.id.linearQuestion).visibility)
    }

    @Test fun aResentOtpIsConfirmed() {
        SigninSupport.configure()
        SigninSupport.grantPermissions()
        // The username and password are stored before the screen opens, as a sign-in would leave
        // them.
        pref.set("username", "budi")
        pref.set("password", "rahasia1")
        // A countdown of 1 lets the resend link change to Send again after a short wait.
        val intent = Intent(SigninSupport.app, ActivitiesOTP::class.java).putExtra("information", "Code sent").putExtra("countdown", 1)
        val otp = Robolectric.buildActivity(ActivitiesOTP::class.java, intent).setup().get()
        val resend = otp.findViewById<TextView>(R.id.tvResend)
        TestSupport.waitFor("the countdown") { resend.text.toString() == "Send again" }
        resend.performClick()
        // The resend creates an otp entry on the user's backend record, and its code is then typed
        // into the field.
        TestSupport.waitFor("the code") { Backend.users["budi"]!!.has("otp") }
        TestSupport.waitFor("the information") { otp.findViewById<TextView>(R.id.tvInformation).text.startsWith("We sent") }
        otp.findViewById<EditText>(R.id.etOTP).setText(Backend.users["budi"]!!.getJSONObject("otp").getString("code"))
        otp.findViewById<Button>(R.id.btnAction).performClick()
        // Entering the correct code leads to Home.
        assertEquals(ActivitiesHome::class.java.name, nextStarted(otp).component!!.className)
    }

    @Test fun theOlderLoginPageLogsIn() {
        SigninSupport.configure()
        val login = Robolectric.buildActivity(ActivitiesLogin::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("budi")
        login.findViewById<EditText>(R.id.etPassword).setText("rahasia1")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // Success on the older login page is read only from preferences, so the test waits for
        // user_name to be stored.
        TestSupport.waitFor("the stored user") { pref["user_name"] == "Budi Santoso" }
    }

    @Test fun theOlderStartReachesItsUserCheckingScreen() {
        // No configuration is stored beforehand; the splash itself must fetch it and keep it under
        // menuAndConfigurations with status success.
        TestSupport.backend()
        val splash = Robolectric.buildActivity(ActivitiesSplashScreen::class.java).setup().get()
        assertEquals(ActivitiesUserChecking::class.java.name, nextStarted(splash).component!!.className)
        assertEquals("success", org.json.JSONObject(pref["menuAndConfigurations"]).getString("status"))
    }
}
