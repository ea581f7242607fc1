package com.garranex.manis.mobile.payment.v3

import android.widget.ImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v3.network.Image
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    @Test fun anIconIsDownloadedIntoItsCacheAndShown() {
        val view = ImageView(V3Support.context)
        Image.load(V3Support.context, File("src/main/res/mipmap/icon_close.png").absoluteFile.toURI().toString(),
            JSONObject().put("width", 48).put("height", 48)).into(view, null)
        TestSupport.waitFor("the icon") { view.drawable != null }
        assertTrue(File(V3Support.context.getExternalFilesDir(""), V3Support.context.getString(R.string.app_name) + "/icon_close").exists())
    }
}
