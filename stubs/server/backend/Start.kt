/*
 * The start command (README): starts the backend stand-in, launches the app's launcher activity
 * under Robolectric (the host) as the launcher intent starts it, and prints what each screen shows,
 * following the screens the app opens. Run with: mvn -B test -Dtest=Start
 */
package backend

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Backend.start()
        println("backend stand-in: ${Backend.url}")
        val context = RuntimeEnvironment.getApplication()
        // A device has an ANDROID_ID; the host starts without one.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var screens = 0
        while (intent != null && screens < 6) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            screens++
            intent = next(activity)
            println("== ${type.name}")
            if (!show(activity.window.decorView, "  ")) println("  (no text)")
            if (intent == null) println("(stays on this screen)")
        }
    }

    /** Runs the app until it opens another screen, or gives up after a few seconds. */
    private fun next(activity: Activity): Intent? {
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /** Prints the texts, buttons and fields on show ([field] shows its text or hint); true when any. */
    private fun show(view: View, indent: String): Boolean {
        if (!view.isShown) return false
        return when (view) {
            is EditText -> true.also { println("$indent[${view.text.ifEmpty { view.hint ?: "" }}]") }
            is TextView -> view.text.isNotBlank().also { if (it) println("$indent${view.text}") }
            is ViewGroup -> (0 until view.childCount).map { show(view.getChildAt(it), indent) }.any { it }
            else -> false
        }
    }
}
