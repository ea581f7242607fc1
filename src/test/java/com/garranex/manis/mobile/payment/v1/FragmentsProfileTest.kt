package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FragmentsProfileTest {

    /** Opens the settings tab and taps the row titled [title]. */
    private fun tap(title: String, opened: ActivitiesHome? = null): ActivitiesHome {
        val home = opened ?: run { HomeSupport.signIn(); HomeSupport.home() }
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
        TestSupport.waitFor { true }
        val list = home.findViewById<ListView>(R.id.listItem)
        val row = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { it.findViewById<TextView>(R.id.tvTitle).text.toString() == title }
        row.findViewById<View>(R.id.frameRow).performClick()
        TestSupport.waitFor { true }
        return home
    }

    private fun fill(old: String, new: String, confirm: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etOld).setText(old)
        dialog.findViewById<EditText>(R.id.etNew).setText(new)
        dialog.findViewById<EditText>(R.id.etConfirm).setText(confirm)
        dialog.findViewById<Button>(R.id.btnSimpan).performClick()
    }

    @Test fun changePinChecksTheOldOneAndKeepsTheNewOne() {
        tap("Change PIN")
        fill("123456", "654321", "654321")
        TestSupport.waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "PIN changed" }
        assertEquals("654321", Backend.users["budi"]!!.getString("pin"))
    }

    @Test fun changePasswordWithAWrongOldOneIsRefused() {
        tap("Change password")
        fill("wrong", "baru123", "baru123")
        TestSupport.waitFor("the answer") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvTitle)?.text?.toString() == "Password not changed" }
        assertEquals("rahasia1", Backend.users["budi"]!!.getString("password"))
    }

    @Test fun logOutAsksThenSignsOutAndReturnsToUserChecking() {
        val home = tap("Log out")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnOk).performClick()
        val next = HomeSupport.nextStarted(home)
        assertEquals(com.garranex.manis.mobile.payment.v2.ActivitiesUserChecking::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("false", HomeSupport.pref["isLogin"])
    }

    @Test fun refreshMenuDownloadsTheConfigurationAndRestartsHome() {
        HomeSupport.signIn()
        val home = HomeSupport.home()
        HomeSupport.pref.set("menuAndConfigurations", "")
        tap("Refresh menu", home)
        val next = HomeSupport.nextStarted(home)
        assertEquals(ActivitiesHome::class.java.name, next.component!!.className)
        assertEquals("ActivitiesHome", Backend.requests.last().getString("action"))
        assertTrue(HomeSupport.pref["menuAndConfigurations"].contains("\"pengaturan\""))
        assertTrue(home.isFinishing)
    }

    @Test fun themeAppliesTheEditedColourAndRestartsHome() {
        val home = tap("Theme")
        val opened = HomeSupport.nextStarted(home)
        val tema = Robolectric.buildActivity(ActivitiesTema::class.java, opened).setup().get()
        tema.findViewById<RadioButton>(R.id.rbLayoutCircle).performClick()
        tema.findViewById<RadioButton>(R.id.rbTransactionDark).performClick()
        assertEquals("circle" to "dark", HomeSupport.pref["fragments_menu_layout_menu"] to HomeSupport.pref["fragments_transaction_theme"])
        tema.findViewById<TextView>(R.id.tvDefault).performClick()
        tema.findViewById<SeekBar>(R.id.seekBarRed).progress = 199
        assertEquals("RGB(200,101,192)", tema.findViewById<TextView>(R.id.tvDefault).text.toString())
        tema.findViewById<ImageView>(R.id.ivThemeApply).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnOk).performClick()

        val next = HomeSupport.nextStarted(tema)
        assertEquals(ActivitiesHome::class.java.name, next.component!!.className)
        assertEquals("true", HomeSupport.pref["isCustomColor"])
        assertEquals("#C865C0", HomeSupport.pref["customColor1"])

        // A reset that is cancelled keeps the custom palette.
        val again = Robolectric.buildActivity(ActivitiesTema::class.java, opened).setup().get()
        again.findViewById<ImageView>(R.id.ivThemeReset).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnBatal).performClick()
        assertEquals("true", HomeSupport.pref["isCustomColor"])
    }

    @Test fun otherRowsSavePinOpenTheirLinkOrSayTheyAreNotReady() {
        val home = tap("Save PIN")
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etPin).setText("123456")
        dialog.findViewById<Button>(R.id.btnSimpan).performClick()
        assertEquals("123456", HomeSupport.pref["user_pin"])

        tap("Terms and conditions", home)
        val link = HomeSupport.nextStarted(home)
        assertEquals(Intent.ACTION_VIEW to "https://example.com/terms", link.action to link.dataString)
        tap("Rate the app", home)
        assertEquals("Rating is not open yet", ShadowToast.getTextOfLatestToast())
    }
}
