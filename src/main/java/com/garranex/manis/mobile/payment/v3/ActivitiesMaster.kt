/*
 * Abstract base activity that sets up state shared by every screen built on it and declares the
 * hooks each subclass fills in. On creation it stores the current activity and signed-in user,
 * opens the shared preferences and a writable database, loads one font family's typefaces,
 * registers a local receiver for "notifications.update", and reads the stored app configuration
 * and colour set. The steps must run in this order, because the font and colour steps read the
 * preferences opened earlier, and default colours come from the parsed configuration. The receiver
 * is removed in onStop, and network loss opens the lost-connection screen.
 */
package com.garranex.manis.mobile.payment.v3

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.NetworkListener
import com.garranex.manis.mobile.payment.v1.ActivitiesLostConnection
import com.garranex.manis.mobile.payment.v1.database.DatabaseHandler
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref
import com.garranex.manis.mobile.payment.v3.dialog.DialogLoading

import io.fabric.sdk.android.Fabric

import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION")
abstract class ActivitiesMaster : AppCompatActivity(), NetworkListener {

    /**
     * Companion fields are shared by all subclasses and instances, so each newly created screen
     * overwrites them; activity ends up pointing at the most recently created one.
     */
    companion object {
        lateinit var activity: AppCompatActivity
        var firebaseUser: FirebaseUser? = null
        lateinit var sqLiteDatabase: SQLiteDatabase

        lateinit var sharedPref: SharedPref
        lateinit var fonts: HashMap<String, Typeface>

        lateinit var color: Array<String?>
    }

    /**
     * True only between onResume and onPause; the notification receiver checks it so that
     * background screens ignore broadcasts.
     */
    private var isActive: Boolean = false

    lateinit var customDrawable: CustomDrawable
    lateinit var objectsDefaults: ObjectsDefaults

    lateinit var loading: DialogLoading

    lateinit var defaultFont: String

    abstract var className: String
    abstract var parameter: JSONObject
    open var data: JSONObject = JSONObject()

    lateinit var applicationConf: JSONObject

    lateinit var notificationsUpdateMaster: BroadcastReceiver

    /**
     * Hooks each subclass must implement; the open ones below default to doing nothing, so a
     * subclass overrides only the parts it uses.
     */
    @Throws(JSONException::class)
    abstract fun objCall()
    @Throws(JSONException::class)
    abstract fun objDefault()
    @Throws(JSONException::class)
    abstract fun objStylish()
    abstract fun objAction()
    @Throws(JSONException::class)
    abstract fun objDeclaration()

    @Throws(JSONException::class)
    open fun objDeclarationParameter() {}
    open fun objDeclarationHelpers() {}
    open fun objDeclarationInit() {}

    @Throws(JSONException::class)
    open fun objStylishToolbar() {}
    open fun objStylishFont() {}
    @Throws(JSONException::class)
    open fun objStylishForm() {}
    open fun objStylishBackground() {}

    @Throws(JSONException::class)
    open fun objDefaultToolbar() {}
    @Throws(JSONException::class)
    open fun objDefaultText() {}
    open fun objDefaultLabel() {}
    @Throws(JSONException::class)
    open fun objDefaultForm() {}
    @Throws(JSONException::class)
    open fun objDefaultHint() {}
    @Throws(JSONException::class)
    open fun objDefaultStepper() {}
    @Throws(JSONException::class)
    open fun objDefaultBackground() {}
    open fun objDefaultProgressBar() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())

        // A JSON, null or other runtime failure in any setup step is only logged, and the steps
        // after it are skipped, so later lateinit fields such as fonts or color may stay unset.
        try {
            objectCall()
        } catch (e: JSONException) {
            Log.d("ActMaster", e.message)
        } catch (e: NullPointerException) {
            Log.d("ActMaster", e.message)
        } catch (e: RuntimeException) {
            Log.d("ActMaster", e.message)
        }
    }

    override fun onResume() {
        super.onResume()
        isActive = true
    }

    override fun onPause() {
        super.onPause()
        isActive = false
    }

    // --------------------------------------------------
    // OBJECT CALL
    @Throws(JSONException::class)
    private fun objectCall() {
        objectDeclaration()
    }

    // OBJECT DECLARATION
    @Throws(JSONException::class)
    private fun objectDeclaration() {
        // Helpers must come before fonts and the broadcast step, because both read sharedPref.
        objectDeclarationInit()
        objectDeclarationHelpers()
        objectDeclarationFonts()
        objectDeclarationBroadcastListener()
    }

    // OBJECT DECLARATION : INIT
    private fun objectDeclarationInit() {
        activity = this
        firebaseUser = FirebaseAuth.getInstance().currentUser
    }

    // OBJECT DECLARATION : HELPERS
    private fun objectDeclarationHelpers() {
        customDrawable = CustomDrawable()
        sharedPref = SharedPref(this, getString(R.string.sharedPref))
        sqLiteDatabase = DatabaseHandler(applicationContext).writableDatabase
    }

    // OBJECT DECLARATION : FONTS
    private fun objectDeclarationFonts() {
        // A missing or empty stored font name falls back to "continuum".
        defaultFont = if (sharedPref.get("defaultFont").isNullOrEmpty()) {
            "continuum"
        } else {
            sharedPref.get("defaultFont")
        }

        // Keys are the font name plus a suffix; for "continuum" they are "continuum_first",
        // "continuum_second" and "continuum_third", loaded from assets/fonts/continuum/first.ttf
        // and the matching files.
        fonts = HashMap()
        fonts[defaultFont + "_first"] =
            Typeface.createFromAsset(assets, "fonts/$defaultFont/first.ttf")
        fonts[defaultFont + "_second"] =
            Typeface.createFromAsset(assets, "fonts/$defaultFont/second.ttf")
        fonts[defaultFont + "_third"] =
            Typeface.createFromAsset(assets, "fonts/$defaultFont/third.ttf")
    }

    // OBJECT DECLARATION : BROADCAST LISTENER
    @Throws(JSONException::class)
    private fun objectDeclarationBroadcastListener() {

        // Notification
        objectDeclarationBroadcastListenerNotifications()

        // Configurations
        objectDeclarationBroadcastListenerAppConfigurations()

        // Bluetooth
        objectDeclarationBroadcastListenerBluetooth()
    }

    private fun objectDeclarationBroadcastListenerNotifications() {

        notificationsUpdateMaster = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {

                // Acts only while this screen is resumed, only when an intent arrives, and only
                // when its "listener" extra equals 99; a missing extra reads as 0 and is ignored.
                if (this@ActivitiesMaster.isActive) {
                    if (intent != null) {
                        if (intent.getIntExtra(
                                "listener",
                                0
                            ) == 99
                        ) {
                            JSONObject().apply {
                                put("isNotifications", true)
                                put("message_icon", intent.getStringExtra("message_icon"))
                                put("message_title", intent.getStringExtra("message_title"))
                                put("message_subtitle", intent.getStringExtra("message_subtitle"))
                            }
                        }
                    }
                }
            }
        }

        // Local broadcasts reach only receivers inside this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            notificationsUpdateMaster,
            IntentFilter("notifications.update")
        )
    }

    @Throws(JSONException::class)
    private fun objectDeclarationBroadcastListenerAppConfigurations() {

        // Apps
        if (sharedPref.get("menuAndConfigurations").isNotEmpty()) {
            sharedPref.get("menuAndConfigurations").also { applicationMenu ->
                applicationConf =
                    JSONObject(applicationMenu).getJSONObject("application")

                // Colors
                objectDeclarationBroadcastListenerAppConfigurationsColor()
            }
        }

    }

    @Throws(JSONException::class)
    private fun objectDeclarationBroadcastListenerAppConfigurationsColor() {
        // Three slots, filled either from the user's custom colours or from the configuration.
        color = arrayOfNulls(3)

        // Custom Color enabled
        if (sharedPref.get("isCustomColor") == "true") {

            // Create Color
            color[0] = sharedPref.get("customColor1")
            color[1] = sharedPref.get("customColor2")
            color[2] = sharedPref.get("customColor3")

        } else {

            // Colors from application configuration
            color[0] = applicationConf.getString("appColor1")
            color[1] = applicationConf.getString("appColor2")
            color[2] = applicationConf.getString("appColor3")
        }

    }

    override fun networkState(status: Boolean) {
        // Only a lost connection (false) opens the lost-connection screen; true does nothing.
        if (!status) {
            startActivity(Intent(this, ActivitiesLostConnection::class.java))
        }
    }

    private fun objectDeclarationBroadcastListenerBluetooth() {
        return
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values; for example,
     * 16 dp at density 2.625 gives 42.0 + 0.5 = 42.5, which becomes 42, and 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5.0, which becomes 5.
     */
    fun dpToPixel(dp: Int): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    fun copyToClipboard(context: Context, text: String) {
        val clipboard: ClipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip gets no label and holds the text as plain text; a short toast then confirms the
        // copy.
        val clip: ClipData = ClipData.newPlainText(null, text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show()
    }

    override fun onStop() {
        super.onStop()
        // An IllegalArgumentException raised while unregistering is caught and ignored, so
        // stopping the screen never fails on it.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationsUpdateMaster)
        } catch (e: IllegalArgumentException) {

        }
    }
}
