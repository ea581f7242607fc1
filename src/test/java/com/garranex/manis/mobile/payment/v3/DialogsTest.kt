/*
 * Checks two image paths. Image.load fetches a file URI into an ImageView and leaves a copy under
 * the app's external files directory. The dynamic form's information dialog shows its text and
 * rounded picture. Both tests poll with TestSupport.waitFor, because the drawables arrive
 * asynchronously rather than during the call.
 */
package com.garranex.manis.mobile.payment.v3

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v3.network.Image
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    @Test fun anIconIsDownloadedIntoItsCacheAndShown() {
        // The source is a file URI of the project's own close icon, so the load needs no network.
        // The JSON object asks for a 48 by 48 picture.
        val view = ImageView(V3Support.context)
        Image.load(V3Support.context, File("src/main/res/mipmap/icon_close.png").absoluteFile.toURI().toString(),
            JSONObject().put("width", 48).put("height", 48)).into(view, null)
        TestSupport.waitFor("the icon") { view.drawable != null }
        // The cached copy sits in a folder named after the app and is named after the source file
        // without its extension.
        assertTrue(File(V3Support.context.getExternalFilesDir(""), V3Support.context.getString(R.string.app_name) + "/icon_close").exists())
    }

    @Test fun theFormsInformationItemShowsItsTextAndRoundedPicture() {
        // signedIn returns the menu item, and its JSON reaches the form as the data extra.
        val item = V3Support.signedIn()
        val form = Robolectric.buildActivity(ActivitiesDynamicForm::class.java,
            Intent(V3Support.context, ActivitiesDynamicForm::class.java).putExtra("data", item.toString())).setup().get()
        // Runs the toolbar's information item directly, so the dialog opens without any popup
        // having to be shown.
        form.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menuInformation, 0)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Isi nomor tujuan dan pilih operatornya.\nProduk yang tersedia mengikuti operator nomor tersebut.",
            dialog.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvInformation).text.toString())
        val picture = dialog.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivInformation)
        // Picasso hands its results over in batches after a short delay of the (Robolectric) clock.
        TestSupport.waitFor("the picture") { ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS); picture.drawable != null }
    }
}
