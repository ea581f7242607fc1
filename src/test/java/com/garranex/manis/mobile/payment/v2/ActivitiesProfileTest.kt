/*
 * Tests the profile screen. profile opens it from the menu and waits for the backend data and the
 * five account rows. The tests fill the personal-data form, pick a date, gender and address, save,
 * and reopen the screen to see the values come back. address runs the address search screen by
 * hand and hands its result back to the profile. Another test picks an ID photo from the gallery
 * and checks the uploaded file name.
 */
package com.garranex.manis.mobile.payment.v2

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.TravelSupport
import com.garranex.manis.mobile.payment.TravelSupport.row
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ActivitiesProfileTest {
    @Before fun setUp() = TravelSupport.configure()

    /** The screen from the menu, the backend answering at once: before the tabs' fragments are made. */
    private fun profile(): ActivitiesProfile {
        // Only create runs at first, so the data can arrive while the activity has not yet
        // started.
        val controller = Robolectric.buildActivity(ActivitiesProfile::class.java, TravelSupport.menu(ActivitiesProfile::class.java, "profile")).create()
        TestSupport.waitFor("the answer") { controller.get().getFragmentsDataStatus() }
        val profile = controller.start().postCreate(null).resume().visible().get()
        val accounts = profile.findViewById<RecyclerView>(R.id.rvList)
        // Five rows is the account list the seeded user gets; the first test reads the first row's
        // content.
        TestSupport.waitFor("the accounts") { accounts.adapter?.itemCount == 5 }
        return profile
    }

    private fun text(profile: Activity, id: Int) = profile.findViewById<TextView>(id).text.toString()

    /** Picks the first place the address search finds for [search]. */
    private fun address(profile: ActivitiesProfile, search: String) {
        profile.findViewById<View>(R.id.tvKelurahan).performClick()
        // The click starts the search screen for a result; startedForResult returns that request
        // so its intent can be opened and answered.
        val asked = TestSupport.startedForResult(profile)
        val screen = TravelSupport.open(ActivitiesSearch::class.java, asked.intent).get()
        screen.findViewById<EditText>(R.id.etSearch).setText(search)
        screen.findViewById<Button>(R.id.btnSearch).performClick()
        val found = screen.findViewById<RecyclerView>(R.id.rvList)
        TestSupport.waitFor("places found") { (found.adapter?.itemCount ?: 0) > 0 }
        row(found, 0).findViewById<View>(R.id.frameItem).performClick()
        // Feeds the search screen's result code and data back to the profile, as the system would
        // when the search activity finishes.
        shadowOf(profile).receiveResult(asked.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test fun personalDataSavedComesBackInTheFormAndTheAccountsShowTheUser() {
        val profile = profile()
        assertEquals("budi", row(profile.findViewById(R.id.rvList), 0).findViewById<TextView>(R.id.tvContent).text.toString())
        profile.findViewById<EditText>(R.id.etNIK).setText("3171234567890001")
        profile.findViewById<EditText>(R.id.etNama).setText("Budi Santoso")
        profile.findViewById<EditText>(R.id.etTempatLahir).setText("Bandung")
        profile.findViewById<View>(R.id.tvTglLahir).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 4, 17); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // The picker counts months from zero, so month 4 set above is the fifth month, which is
        // why the saved value carries 05. Idling the main looper lets the dialog's callback fill
        // the field.
        shadowOf(Looper.getMainLooper()).idle()
        // Position 1 is saved as the gender code L, as asserted below.
        profile.findViewById<Spinner>(R.id.spinJK).setSelection(1)
        profile.findViewById<EditText>(R.id.etAlamat).setText("Jl. Melati 5")
        address(profile, "kebon kacang")
        profile.findViewById<Button>(R.id.btnSimpan).performClick()
        // Saving is asynchronous; the confirmation toast marks its end.
        TestSupport.waitFor("the save") { ShadowToast.getTextOfLatestToast() == "Data diri tersimpan" }
        val saved = Backend.users["budi"]!!.getJSONObject("personal")
        assertEquals("1990-05-17", saved.getString("tanggal_lahir"))
        assertEquals("L", saved.getString("jenis_kelamin"))
        // The lowercase search text came back as the place's stored name with capitals.
        assertEquals("Kebon Kacang", saved.getJSONObject("desa").getString("name"))

        // A second screen built from scratch shows that the values come from the backend, not from
        // the first screen's views.
        val again = profile()
        assertEquals("Budi Santoso", text(again, R.id.etNama))
        assertEquals("Bandung", text(again, R.id.etTempatLahir))
        // The date is checked through the field's tag, which holds the saved form of the date.
        assertEquals("1990-05-17", again.findViewById<TextView>(R.id.tvTglLahir).tag.toString())
        assertEquals(1, again.findViewById<Spinner>(R.id.spinJK).selectedItemPosition)
        assertEquals("Kebon Kacang", text(again, R.id.tvKelurahan))
    }

    @Test fun theIdPhotoPickedFromTheGalleryIsSent() {
        val profile = profile()
        profile.findViewById<EditText>(R.id.etNIK).setText("3171234567890001")
        // The load button asks for a picture with ACTION_PICK, as checked below.
        profile.findViewById<View>(R.id.btnLoadNik).performClick()
        val asked = TestSupport.startedForResult(profile)
        assertEquals(Intent.ACTION_PICK, asked.intent.action)
        val photo = Uri.parse("content://media/external/images/media/7")
        // Builds a small blue JPEG in memory so the content resolver has real image bytes to
        // return for the picked URI.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Registers those bytes under the picked URI, so opening that URI returns them.
        shadowOf(profile.contentResolver).registerInputStream(photo, ByteArrayInputStream(jpeg.toByteArray()))
        shadowOf(profile).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(photo))
        TestSupport.waitFor("the upload") { Backend.files.isNotEmpty() }
        // The file name joins the user's login, the nik marker and the number typed into the NIK
        // field, so the NIK must be set before picking.
        assertEquals("budi-nik-3171234567890001.jpg", Backend.files.keys.single())
    }
}
