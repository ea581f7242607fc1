/*
 * Checks that Upload sends a file in the background and reports progress through its listener. The
 * listener's last call carries the server's JSON answer, and the backend must store the same bytes
 * under the file's name.
 */
package com.garranex.manis.mobile.payment.v2.network

import backend.Backend
import com.garranex.manis.mobile.payment.SigninSupport
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.listener.AnyListener
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @Test fun aFileUploadsWithProgressAndTheServerKeepsItsBytes() {
        TestSupport.backend()
        // 5000 bytes of a repeating pattern, so a changed or dropped byte shows up in the
        // comparison.
        val bytes = ByteArray(5000) { (it * 7).toByte() }
        val file = File(SigninSupport.app.cacheDir, "receipt.png").apply { writeBytes(bytes) }
        val heard = ArrayList<String>()
        Upload(file.path, object : AnyListener {
            override fun result(vararg any: Any?) { heard.add(any[0].toString()) }
        }).execute()
        TestSupport.waitFor("the answer") { heard.any { it.startsWith("{") } }
        // These are truncated percentages of 5000 bytes at 1024, 2048, 3072, 4096 and 5000; for
        // example, 1024 of 5000 is 20.48, which becomes 20. The last value heard is the answer, so
        // it is dropped.
        assertEquals(listOf("20", "40", "61", "81", "100"), heard.dropLast(1))
        assertEquals("success", JSONObject(heard.last()).getString("status"))
        assertArrayEquals(bytes, Backend.files["receipt.png"])
    }
}
