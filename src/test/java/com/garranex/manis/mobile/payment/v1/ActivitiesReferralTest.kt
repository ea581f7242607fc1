/*
 * Generates a referral link from a typed code and checks the link shown. The test then opens the
 * link list and taps its first row, which must copy that same link to the clipboard.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.PayFixture.dialog
import com.garranex.manis.mobile.payment.v1.PayFixture.tapRow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivitiesReferralTest {
    @Test fun aLinkIsGeneratedListedAndCopied() {
        PayFixture.signIn()
        val referral = PayFixture.open(ActivitiesReferral::class.java, PayFixture.menu("pay_referral"))
        referral.findViewById<EditText>(R.id.etFormat).setText("budi01")
        // The link view becomes visible only once the answer arrives, which is why the next step
        // waits on its visibility.
        referral.findViewById<Button>(R.id.btnAction).performClick()
        val link = referral.findViewById<TextView>(R.id.tvLink)
        TestSupport.waitFor("link shown") { link.visibility == View.VISIBLE }
        assertEquals("https://example.com/r/budi01", link.text.toString())

        referral.findViewById<Button>(R.id.btnList).performClick()
        // The list dialog appears asynchronously, so the test waits for it before tapping.
        TestSupport.waitFor("list shown") { PayFixture.dialogShown() }
        // Row 0 is tapped on its frameItem view, the part that copies the link.
        tapRow(dialog().findViewById(R.id.listItem), 0, R.id.frameItem)
        // The clipboard is read through the activity's system service.
        val clipboard = referral.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://example.com/r/budi01", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
