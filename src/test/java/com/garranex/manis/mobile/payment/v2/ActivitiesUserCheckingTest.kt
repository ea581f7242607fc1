/*
 * Tests the sign-in screen and the screens it leads to. The cases are password login, the server's
 * error popup and reset code, Google sign-in for linked and unknown accounts, a forgotten
 * password, a resent code, both register forms, security questions and the permission panel. Every
 * test calls SigninSupport.configure first. open builds the screen and grants the permissions
 * unless told not to. logIn and logInWithGoogle fill the form and press the button. nextStarted
 * returns the intent each screen starts, which the test builds into the next activity.
 */
package com.garranex.manis.mobile.payment.v2

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.SigninSupport
import com.garranex.manis.mobile.payment.SigninSupport.nextStarted
import com.garranex.manis.mobile.payment.SigninSupport.pref
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivitiesUserCheckingTest {

    /**
     * Without the permissions the screen shows the permission panel instead of the form, as the
     * last test checks.
     */
    private fun open(permissions: Boolean = true): ActivitiesUserChecking {
        if (permissions) SigninSupport.grantPermissions()
        return Robolectric.buildActivity(ActivitiesUserChecking::class.java).setup().get()
    }

    private fun ActivitiesUserChecking.logIn(username: String, password: String) {
        findViewById<EditText>(R.id.etUsername).setText(username)
        findViewById<EditText>(R.id.etPassword).setText(password)
        // The terms box must be ticked for the login to go ahead.
        findViewById<CheckBox>(R.id.chkTermsCondition).isChecked = true
        findViewById<Button>(R.id.btnLogin).performClick()
    }

    /** Picks the device's Google account in the (stand-in) account picker. */
    private fun ActivitiesUserChecking.logInWithGoogle() {
        // The push token must be in preferences before the Google button is pressed, so the test
        // waits for it.
        TestSupport.waitFor("the push token") { pref["token"].isNotEmpty() }
        findViewById<CheckBox>(R.id.chkTermsCondition).isChecked = true
        findViewById<CardView>(R.id.cvLoginGoogle).performClick()
        val picker = TestSupport.startedForResult(this)
        // The picker's own intent is returned as the result data.
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, picker.intent)
    }

    /**
     * Clears the device account and signs out of Firebase after each test, so a sign-in from one
     * test is not seen by the next.
     */
    @After fun signOut() {
        GoogleSignIn.setDeviceAccount(null)
        FirebaseAuth.getInstance().signOut()
    }

    @Test fun logInWithPasswordOpensHome() {
        SigninSupport.configure()
        val activity = open()
        activity.logIn("budi", "rahasia1")
        assertEquals(ActivitiesHome::class.java.name, nextStarted(activity).component!!.className)
        // A successful login writes the login flag and the user's name to preferences.
        assertEquals("true", pref["isLogin"])
        assertEquals("Budi Santoso", pref["user_name"])
        // The last request sent is the login service.
        assertEquals("login", Backend.requests.last().getString("service"))
    }

    @Test fun wrongPasswordShowsTheServersPopupThenOffersAResetCode() {
        SigninSupport.configure()
        val activity = open()
        activity.logIn("budi", "salah")
        TestSupport.waitFor("the popup") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val popup: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        // The popup title comes from the server's answer.
        assertEquals("Wrong password", popup.findViewById<TextView>(R.id.tvTitle).text.toString())
        // A failed login leaves both the flag and the name empty.
        assertEquals("", pref["isLogin"])
        assertEquals("", pref["user_name"])

        popup.findViewById<Button>(R.id.btnOk).performClick()
        val otp = nextStarted(activity)
        assertEquals(ActivitiesOTP::class.java.name, otp.component!!.className)
        // The rc extra tells the OTP screen that it is resetting a password.
        assertEquals("forgot_password", otp.getStringExtra("rc"))
    }

    @Test fun anEmptyPasswordShowsThePageMessageAndSendsNothing() {
        SigninSupport.configure()
        open().logIn("budi", "")
        assertEquals("Enter your password", ShadowToast.getTextOfLatestToast())
        // The empty field is caught on the device, so no request reaches the backend.
        assertTrue(Backend.requests.isEmpty())
    }

    @Test fun googleSignInOfALinkedAccountOpensHome() {
        SigninSupport.configure()
        // Sets the account the Google sign-in flow will return; its uid is already linked to a
        // seeded user.
        GoogleSignIn.setDeviceAccount(GoogleSignInAccount("google-uid-budi", "Budi Santoso", "budi@example.com"))
        val activity = open()
        activity.logInWithGoogle()
        assertEquals(ActivitiesHome::class.java.name, nextStarted(activity).component!!.className)
        val request = Backend.requests.last()
        assertEquals("user_checking", request.getString("service"))
        // The uid goes to the backend inside the user object of a user_checking request.
        assertEquals("google-uid-budi", request.getJSONObject("user").getString("uid"))
    }

    @Test fun googleSignInOfAnUnknownAccountLinksItToAnExistingOne() {
        SigninSupport.configure()
        // This uid is not linked to any user yet, so the flow goes to the matching screen.
        GoogleSignIn.setDeviceAccount(GoogleSignInAccount("google-uid-sari", "Sari Dewi", "sari@example.com"))
        val activity = open()
        activity.logInWithGoogle()
        val matching = Robolectric.buildActivity(ActivitiesUserMatching::class.java, nextStarted(activity)).setup().get()
        matching.findViewById<EditText>(R.id.etUsername).setText("sari")
        matching.findViewById<EditText>(R.id.etPassword).setText("melati22")
        // Confirming with the existing account's login and password links the Google uid to it.
        matching.findViewById<Button>(R.id.btnConfirmationYes).performClick()
        val success = Robolectric.buildActivity(ActivitiesUserAuthSuccess::class.java, nextStarted(matching)).setup().get()
        // The link is stored on the existing user record.
        assertEquals("google-uid-sari", Backend.users["sari"]!!.getString("uid"))
        assertTrue(success.findViewById<TextView>(R.id.tvMessage).text.startsWith("Your account is linked"))
    }

    @Test fun forgotPasswordSetsTheNewPasswordWithTheCode() {
        SigninSupport.configure()
        val activity = open()
        activity.findViewById<EditText>(R.id.etUsername).setText("budi")
        activity.findViewById<TextView>(R.id.tvForgotPassword).performClick()
        val otp = Robolectric.buildActivity(ActivitiesOTP::class.java, nextStarted(activity)).setup().get()
        assertEquals(View.VISIBLE, otp.findViewById<FrameLayout>(R.id.framePassword).visibility)
        // The code is read from the backend's user record, where the reset request stored it.
        otp.findViewById<EditText>(R.id.etOTP).setText(Backend.users["budi"]!!.getJSONObject("otp").getString("code"))
        otp.findViewById<EditText>(R.id.etPassword).setText("baru1234")
        otp.findViewById<Button>(R.id.btnAction).performClick()
        val home = Robolectric.buildActivity(ActivitiesHome::class.java, nextStarted(otp)).setup().get()
        assertEquals("Budi Santoso", home.findViewById<TextView>(R.id.tvName).text.toString())
        // The backend record now holds the new password, and the user is signed in.
        assertEquals("baru1234", Backend.users["budi"]!!.getString("password"))
        assertEquals("true", pref["isLogin"])
    }

    @Test fun aResentCodeReplacesTheFirst() {
        SigninSupport.configure()
        val activity = open()
        activity.findViewById<EditText>(R.id.etUsername).setText("budi")
        activity.findViewById<TextView>(R.id.tvForgotPassword).performClick()
        // A countdown of 1 shortens the wait before the resend link is offered.
        val otp = Robolectric.buildActivity(ActivitiesOTP::class.java, nextStarted(activity).putExtra("countdown", 1)).setup().get()
        // Holds the first code object so the wait below can tell when it is replaced.
        val first = Backend.users["budi"]!!.getJSONObject("otp")
        val resend = otp.findViewById<TextView>(R.id.tvResend)
        TestSupport.waitFor("the countdown") { resend.text.toString() == "Send again" }
        resend.performClick()
        // Compares by identity: a new object means a new code was issued, even if its contents
        // happened to match.
        TestSupport.waitFor("a second code") { Backend.users["budi"]!!.getJSONObject("otp") !== first }
        // The replacement code keeps the forgot_password reason.
        assertEquals("forgot_password", Backend.users["budi"]!!.getJSONObject("otp").getString("rc"))
    }

    @Test fun registerShowsTheIssuedPinAndPassword() {
        SigninSupport.configure()
        val activity = open()
        activity.findViewById<TextView>(R.id.tvRegisterAction).performClick()
        val matching = Robolectric.buildActivity(ActivitiesUserMatching::class.java, nextStarted(activity)).setup().get()
        // A new number with a name creates a user keyed by that number, as read below.
        matching.findViewById<EditText>(R.id.etMsisdn).setText("081311112222")
        matching.findViewById<EditText>(R.id.etNama).setText("Rina Wati")
        // The No button registers a new user instead of matching an existing one.
        matching.findViewById<Button>(R.id.btnConfirmationNo).performClick()
        val success = Robolectric.buildActivity(ActivitiesUserAuthSuccess::class.java, nextStarted(matching)).setup().get()
        val user = Backend.users["081311112222"]!!
        assertEquals("Rina Wati", user.getString("name"))
        // The success screen shows the PIN and password the backend issued for the new user.
        assertEquals(user.getString("pin"), success.findViewById<TextView>(R.id.tvValuePin).text.toString())
        assertEquals(user.getString("password"), success.findViewById<TextView>(R.id.tvValuePassword).text.toString())
    }

    @Test fun theNewRegisterFormRegistersToo() {
        // Turning on the register_v3 flag in the configuration sends the register link to the v3
        // screen.
        SigninSupport.configure("ActUserChecking") { it.getJSONObject("bool").put("register_v3", true) }
        val activity = open()
        activity.findViewById<TextView>(R.id.tvRegisterAction).performClick()
        val register = Robolectric.buildActivity(com.garranex.manis.mobile.payment.v3.ActivitiesRegister::class.java, nextStarted(activity)).setup().get()
        register.findViewById<EditText>(R.id.etMsisdn).setText("081355556666")
        register.findViewById<EditText>(R.id.etName).setText("Dedi")
        register.findViewById<Button>(R.id.btnRegister).performClick()
        val success = Robolectric.buildActivity(ActivitiesUserAuthSuccess::class.java, nextStarted(register)).setup().get()
        assertEquals(Backend.users["081355556666"]!!.getString("pin"), success.findViewById<TextView>(R.id.tvValuePin).text.toString())
    }

    @Test fun securityQuestionsAreSavedBeforeHome() {
        SigninSupport.configure()
        val activity = open()
        activity.logIn("sari", "melati22")
        // This user's login leads first to the v1 success screen, which asks for security
        // questions.
        val questions = Robolectric.buildActivity(com.garranex.manis.mobile.payment.v1.ActivitiesUserAuthSuccess::class.java, nextStarted(activity)).setup().get()
        for (id in listOf(R.id.etQuestionFirst, R.id.etQuestionSecond, R.id.etQuestionThird)) questions.findViewById<EditText>(id).setText("jawaban")
        questions.findViewById<Button>(R.id.btnQuestionAction).performClick()
        TestSupport.waitFor("the saved questions") { Backend.users["sari"]!!.has("questions") }
        // Both waits are needed: one for the backend to store the answers, one for the screen to
        // show the way home.
        TestSupport.waitFor("the answer") { questions.findViewById<LinearLayout>(R.id.linearToHome).visibility == View.VISIBLE }
        // Three answers were typed, so three are stored.
        assertEquals(3, Backend.users["sari"]!!.getJSONArray("questions").length())
        questions.findViewById<Button>(R.id.btnAction).performClick()
        assertEquals(ActivitiesHome::class.java.name, nextStarted(questions).component!!.className)
        assertEquals("true", pref["isLogin"])
    }

    @Test fun thePermissionPanelAsksForThePermissionsThenShowsTheForm() {
        SigninSupport.configure()
        val activity = open(permissions = false)
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.linearPermission).visibility)
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.linearInput).visibility)
        activity.findViewById<Button>(R.id.btnPermission).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        // 35 is the request code the screen uses for its permission request.
        assertEquals(35, asked.requestCode)
        // Granted before the callback so the shadow's state matches the result passed in.
        SigninSupport.grantPermissions()
        // The callback gets three grants, one per requested permission.
        activity.onRequestPermissionsResult(35, asked.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.linearInput).visibility)
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.linearPermission).visibility)
    }
}
