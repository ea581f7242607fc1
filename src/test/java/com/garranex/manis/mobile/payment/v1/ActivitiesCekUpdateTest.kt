/*
 * Drives the update-check screen against a signed-in fixture in two ways: through its own Check
 * button, and through the menu dispatcher that the host screen also uses. Both paths end with a
 * view intent for the download link. The test reads that intent from the activity's queue of
 * started activities.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.v1.helpers.MenuControllers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivitiesCekUpdateTest {
    @Test fun aNewerVersionIsFoundAndItsLinkOpened() {
        PayFixture.signIn()
        val update = PayFixture.open(ActivitiesCekUpdate::class.java, PayFixture.menu("pay_cek_update"))
        update.findViewById<Button>(R.id.btnCheck).performClick()
        val action = update.findViewById<Button>(R.id.btnAction)
        // The check answers asynchronously, so the action button only turns visible after the
        // reply is applied. Waiting on visibility keeps the text assertion from reading the old
        // label.
        TestSupport.waitFor("update found") { action.visibility == View.VISIBLE }
        assertEquals("Version 1.1 is available", update.findViewById<TextView>(R.id.tvUpdate).text.toString())
        action.performClick()
        val view = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/download/manis-payment.apk", view.dataString)
    }

    @Test fun theMenusUpdateCheckOpensTheAnswersLink() {
        PayFixture.signIn()
        val host = PayFixture.open(ActivitiesCekUpdate::class.java, PayFixture.menu("pay_cek_update"))
        // The listener's callbacks stay empty because only the started intent is checked. The
        // color and font come from ActivitiesMaster's shared tables, at index 0 and index 2.
        MenuControllers.init(host, ActivitiesMaster.color[0]!!, ActivitiesMaster.fontContinuum[2]).execute(PayFixture.menu("pay_cek_update"), object : MenuListener {
            override fun continueExec(any: Any?) {}
            override fun cancelExec(any: Any?) {}
        })
        var view: Intent? = null
        // The queue is read inside the wait because nextStartedActivity removes the intent it
        // returns, so each poll consumes at most one entry.
        TestSupport.waitFor("link opened") { view = shadowOf(host).nextStartedActivity; view != null }
        assertEquals("https://example.com/download/manis-payment.apk", view!!.dataString)
    }
}
