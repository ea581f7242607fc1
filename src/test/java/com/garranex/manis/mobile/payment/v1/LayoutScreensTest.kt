/*
 * Smoke-tests v1 screens that need no menu item. Each is built through create, start and resume
 * with an intent aimed at it, and it must stay open with one root view under the content frame. A
 * second test gives the transfer screen the data and response extras it reads, then checks the
 * toolbar and stepper it builds from mParameter.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.SigninSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutScreensTest {
    /**
     * setClass changes the passed intent and returns it, so the default empty Intent is aimed at
     * type before the build.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(SigninSupport.app, type)).setup().get()

    @Test fun eachScreenOpensWithItsLayout() {
        SigninSupport.configure()
        for (type in listOf(ActivitiesLogin2::class.java, ActivitiesForgotPassword::class.java, ActivitiesRequestPermission::class.java,
                ActivitiesRegister::class.java, ActivitiesNews::class.java, ActivitiesPengaturan::class.java, ActivitiesUpload::class.java)) {
            val activity = open(type)
            assertFalse(type.simpleName, activity.isFinishing)
            // One child under android.R.id.content shows that a layout was set, and the class name
            // labels whichever screen fails.
            assertEquals(type.simpleName, 1, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
        }
        // This line only checks that pressing the load button does not throw.
        open(ActivitiesTest::class.java).findViewById<Button>(R.id.btnLoadImage).performClick()
    }

    @Test fun transferShowsItsToolbarAndStepper() {
        SigninSupport.configure()
        // The parameters go into data as a JSON string under mParameter rather than as a nested
        // object; the test only requires the stepper frame to end up with children.
        val parameter = JSONObject().put("act_transfer_title", "Transfer").put("act_transfer_subtitle", "To another member")
            .put("act_transfer_background", "#FFFFFF").put("step_color_background", "#EEEEEE").put("step_limit", 3)
            .put("act_transfer_step_complete_index", 1).put("step_color_complete", "#1565C0").put("step_color_uncomplete", "#BDBDBD")
        val data = JSONObject().put("mTitle", "Transfer").put("mSystemMenu", "transfer").put("mParameter", parameter.toString())
        val activity = open(ActivitiesTransfer::class.java, Intent().putExtra("data", data.toString()).putExtra("response", "{}"))
        assertEquals("Transfer", activity.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertTrue(activity.findViewById<ViewGroup>(R.id.frameStepper).childCount > 0)
    }
}
