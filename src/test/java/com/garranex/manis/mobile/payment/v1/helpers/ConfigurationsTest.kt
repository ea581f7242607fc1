/*
 * Checks how the server URL is built from stored configuration. The test writes a URL template
 * into shared preferences. Each new Configurations.init call reads it and fills in the backend
 * version and a live or dev segment, chosen from the developerMode preference. Every assertion
 * calls init again so it picks up the latest preference values.
 */
package com.garranex.manis.mobile.payment.v1.helpers

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationsTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    private val pref = SharedPref(context, context.getString(R.string.sharedPref))

    @Test fun urlTakesBackendVersionAndLiveUnlessDeveloperModeIsExactlyOn() {
        // The ${'$'} escapes keep $version and $type as literal placeholders in the stored JSON
        // instead of Kotlin string templates.
        pref.set("menuAndConfigurations", """{"application":{"appServerURL":"https://h/${'$'}version/${'$'}type/api.php"}}""")
        val version = context.getString(R.string.backendVersion)
        assertEquals("https://h/$version/live/api.php", Configurations.init(context).getUrl())
        pref.set("developerMode", "ON")
        assertEquals("https://h/$version/live/api.php", Configurations.init(context).getUrl())
        // Only the lowercase value switches to dev; the uppercase "ON" above still gave live.
        pref.set("developerMode", "on")
        assertEquals("https://h/$version/dev/api.php", Configurations.init(context).getUrl())
    }
}
