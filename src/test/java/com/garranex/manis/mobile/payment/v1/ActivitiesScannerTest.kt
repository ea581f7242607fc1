/*
 * Tests the barcode scanner screen with Robolectric's shadow camera. In the first test the screen
 * asks for camera permission, gets it through its own callback and is paused and resumed so the
 * camera source starts. The preview surface is then created by hand, and synthetic NV21 frames are
 * fed in: a blank frame leaves the searching text, and a frame with a drawn Code 128 barcode shows
 * its value. The toolbar check then returns that value with the request code as the result code.
 * The second test shows that checking with nothing scanned finishes with RESULT_CANCELED.
 */
package com.garranex.manis.mobile.payment.v1

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.garranex.manis.mobile.payment.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ActivitiesScannerTest {
    /**
     * The application context, used to build the intent and grant permissions.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The extras v1.ActivitiesDynamicForm.readBarcode puts on its request (code 3). */
    private fun scannerIntent() = Intent(app, ActivitiesScanner::class.java)
        .putExtra("requestCode", 3).putExtra("title", "Bayar Tagihan").putExtra("subtitle", "PLN")
        .putExtra("searching", "Sedang Memindai...").putExtra("form", """{"formIndex":0}""")
        .putExtra("color0", "#1565C0").putExtra("color1", "#0D47A1").putExtra("color2", "#FF8F00")

    /**
     * performIdentifierAction runs the toolbar's check item as if it were tapped.
     */
    private fun check(scanner: ActivitiesScanner) =
        scanner.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menuCheck, 0)

    /** An NV21 preview frame of the camera's size: white, with [code] drawn in its luminance as a Code 128 barcode by ZXing's writer. */
    private fun frame(camera: Camera, code: String?): ByteArray {
        // The frame matches the camera's preview size so the decoder reads it with the right
        // dimensions.
        val size = camera.parameters.previewSize
        // A null code gives null bits, which makes a blank white frame.
        val bits = code?.let { MultiFormatWriter().encode(it, BarcodeFormat.CODE_128, size.width, size.height) }
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes; for
        // 640x480 that is 307200 + 153600 = 460800. Index i maps to column i % width and row i /
        // width. Luminance is 0 (black) where the matrix bit is set and -1 (0xFF, white)
        // elsewhere, and chroma bytes are all -1.
        return ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height && bits?.get(it % size.width, it / size.width) == true) 0 else -1 }
    }

    @Test fun codeShownToTheCameraIsReturned() {
        // Registering camera 0's info lets the screen open a camera.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val controller = Robolectric.buildActivity(ActivitiesScanner::class.java, scannerIntent()).setup()
        val scanner = controller.get()
        // Granted from the screen's own prompt: the camera is built then and starts on resume
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scanner.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        controller.pause().resume()
        val holder = shadowOf(scanner.findViewById<ViewGroup>(R.id.preview).getChildAt(0) as SurfaceView).fakeSurfaceHolder
        // The test calls surfaceCreated on every registered callback itself, and the preview only
        // runs after that, as the isPreviewing check below confirms.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }

        // The Camera is reached by reflection through the screen's camera source.
        val camera = ReflectionHelpers.getField<Camera>(ReflectionHelpers.getField<Any>(scanner, "mCameraSource"), "camera")
        assertTrue(shadowOf(camera).isPreviewing)
        shadowOf(camera).invokePreviewCallback(frame(camera, null))
        // A frame with no barcode leaves the searching text in place.
        assertEquals("Sedang Memindai...", scanner.findViewById<TextView>(R.id.tvResult).text.toString())
        shadowOf(camera).invokePreviewCallback(frame(camera, "53211098765"))
        assertEquals("53211098765", scanner.findViewById<TextView>(R.id.tvResult).text.toString())

        check(scanner)
        // The result code equals the requestCode extra, 3, not RESULT_OK.
        assertEquals(3, shadowOf(scanner).resultCode)
        assertEquals("53211098765", shadowOf(scanner).resultIntent.getStringExtra("result"))
        assertTrue(scanner.isFinishing)
    }

    @Test fun checkWithNothingScannedReturnsNothing() {
        // Granting before setup means the screen needs no permission prompt in this test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(ActivitiesScanner::class.java, scannerIntent()).setup().get()
        check(scanner)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        assertTrue(scanner.isFinishing)
    }
}
