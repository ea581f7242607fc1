/*
 * Sets up shared state for the payment screens and reacts to notification broadcasts, network loss
 * and permission results. onCreate runs a fixed chain: crash reporting, then the current activity
 * and Firebase user, fonts, the notification receiver, helpers (preferences and database), and
 * finally the application config and colors. Most results go into companion fields that every
 * subclass reads, so the most recently created activity overwrites them. The receiver shows its
 * popup through buildPopupMessage, but only while isActive is true, and onResume and onPause keep
 * that flag in step with the foreground state.
 */
package com.garranex.manis.mobile.payment.v2

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.NetworkListener
import com.garranex.manis.mobile.payment.listener.PermissionsListener
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesLostConnection
import com.garranex.manis.mobile.payment.v1.database.DatabaseHandler
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref

import io.fabric.sdk.android.Fabric

import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses must supply className, parameter and the abstract obj* methods; the other obj* hooks
 * have empty bodies and only need overriding where a screen uses them.
 */
abstract class ActivitiesMaster() : AppCompatActivity(), NetworkListener {
    companion object {
        /**
         * Companion fields are shared by every instance, and each onCreate reassigns them, so they
         * always reflect the last activity created.
         */
        lateinit var actMaster: AppCompatActivity
        lateinit var sharedPref: SharedPref
        /**
         * Holds the signed-in user at the moment of the last onCreate, or null if nobody was
         * signed in; later sign-in or sign-out is not seen until another activity is created.
         */
        var firebaseUser: FirebaseUser? = null
        lateinit var sqLiteDatabase: SQLiteDatabase
        lateinit var fonts: HashMap<String, Typeface>
        /**
         * Three color strings at indexes 0 to 2, assigned only when a stored configuration exists.
         */
        lateinit var color: Array<String?>
    }

    lateinit var objectsDefaults: ObjectsDefaults
    lateinit var customDrawable: CustomDrawable
    lateinit var notificationsUpdateMaster: BroadcastReceiver

    /**
     * The "application" object of the stored configuration; it stays uninitialized when that
     * preference is empty, and reading it then throws UninitializedPropertyAccessException.
     */
    lateinit var applicationConf: JSONObject
    /**
     * Only request code 35 uses this; while it is null those results are dropped without notice.
     */
    var permissionsListener: PermissionsListener? = null
    lateinit var childName: String

    abstract var className: String
    abstract var parameter: JSONObject

    open override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())

        // A failure is only logged, and it stops the remaining setup steps, so lateinit fields
        // assigned after the failing step stay unset. NullPointerException is a RuntimeException,
        // so its catch must come before the broader one to be reached.
        try {
            objectCall()
        } catch (e: JSONException) {
            Log.d("ActMaster", e.message ?: "")
        } catch (e: NullPointerException) {
            Log.d("ActMaster", e.message ?: "")
        } catch (e: RuntimeException) {
            Log.d("ActMaster", e.message ?: "")
        }
    }

    /**
     * True only between onResume and onPause; the notification receiver checks it so popups never
     * open on a background screen.
     */
    private var isActive = false
    override fun onResume() {
        super.onResume()
        isActive = true
    }

    override fun onPause() {
        super.onPause()
        isActive = false
    }

    @Throws(JSONException::class)
    private fun objectCall() {
        objectDeclaration()
    }

    @Throws(JSONException::class)
    private fun objectDeclaration() {
        // Order matters: helpers must run before the config step because that step reads
        // sharedPref, which is assigned in the helpers step.
        objectDeclarationInit()
        objectsDeclarationFonts()
        objectsDeclarationNotificationUpdateMaster()
        objectDeclarationHelpers()
        objectDeclarationApplicationConf()
    }

    private fun objectDeclarationInit() {
        actMaster = this
        firebaseUser = FirebaseAuth.getInstance().currentUser
    }

    private fun objectsDeclarationFonts() {
        // A new map replaces the shared one on each onCreate; the popup code looks up
        // "continuum_second" by that exact key.
        fonts = HashMap()
        fonts.put("continuum_first", Typeface.createFromAsset(assets, "fonts/continuum/first.ttf"))
        fonts.put("continuum_second", Typeface.createFromAsset(assets, "fonts/continuum/second.ttf"))
        fonts.put("continuum_third", Typeface.createFromAsset(assets, "fonts/continuum/third.ttf"))
    }

    private fun objectsDeclarationNotificationUpdateMaster() {
        // Shows incoming notifications as a popup while this activity is in the foreground
        notificationsUpdateMaster = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The "listener" extra defaults to 0, so a broadcast that lacks it, or carries any
                // value other than 99, is ignored.
                if (isActive && intent != null && intent.getIntExtra("listener", 0) == 99) {
                    // Recreates the home activity, if one is referenced, before the popup appears
                    // on this screen.
                    if (ActivitiesHome.activity != null) ActivitiesHome.activity!!.recreate()
                    val mMessage = JSONObject()
                    mMessage.put("isNotifications", true)
                    mMessage.put("message_icon", intent.getStringExtra("message_icon"))
                    mMessage.put("message_title", intent.getStringExtra("message_title"))
                    mMessage.put("message_subtitle", intent.getStringExtra("message_subtitle"))
                    // No extra strings are passed and the message has no "message_error_icon", so
                    // buildPopupMessage takes its "isNotifications" branch and the icon filter
                    // ends up false.
                    PopupMessage.init(this@ActivitiesMaster, fonts["continuum_second"]!!).show(buildPopupMessage(mMessage), null)
                }
            }
        }
        // The receiver is registered once per created activity and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationsUpdateMaster, IntentFilter("notifications.update"))
    }

    override fun onDestroy() {
        // If setup threw before the receiver step, the property was never set and reading it would
        // throw, so it is checked first.
        if (::notificationsUpdateMaster.isInitialized) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationsUpdateMaster)
        }
        super.onDestroy()
    }

    private fun objectDeclarationHelpers() {
        customDrawable = CustomDrawable()
        sharedPref = SharedPref(this, getString(R.string.sharedPref))
        // Opens a writable database on each onCreate and replaces the shared handle.
        sqLiteDatabase = DatabaseHandler(applicationContext).writableDatabase
    }

    @Throws(JSONException::class)
    private fun objectDeclarationApplicationConf() {
        // An empty stored configuration leaves applicationConf unset and color holding whatever an
        // earlier activity assigned.
        if (sharedPref.get("menuAndConfigurations").isNotEmpty()) {
            applicationConf = JSONObject(sharedPref.get("menuAndConfigurations")).getJSONObject("application")
            objectDeclarationColor()
        }
    }

    @Throws(JSONException::class)
    private fun objectDeclarationColor() {
        color = arrayOfNulls(3)
        // Only the exact string "true" selects the custom colors; any other value reads the three
        // colors from applicationConf, where a missing key throws JSONException back to onCreate.
        if (sharedPref.get("isCustomColor") == "true") {
            color[0] = sharedPref.get("customColor1")
            color[1] = sharedPref.get("customColor2")
            color[2] = sharedPref.get("customColor3")
        } else {
            color[0] = applicationConf.getString("appColor1")
            color[1] = applicationConf.getString("appColor2")
            color[2] = applicationConf.getString("appColor3")
        }
    }

    open fun objDeclarationInit() {}
    open fun objDeclarationHelpers() {}
    @Throws(JSONException::class)
    open fun objDeclarationParameter() {}

    /* Stylish */
    open fun objStylishBackground() {}

    open fun objStylishFont() {}

    @Throws(JSONException::class)
    open fun objStylishForm() {}

    /**
     * Every subclass must implement this; this class never calls it itself.
     */
    abstract fun objAction()

    open fun objDefaultToolbar() {}
    open fun objDefaultBackground() {}
    @Throws(JSONException::class)
    open fun objDefaultForm() {}
    open fun objDefaultText() {}
    open fun objDefaultLabel() {}
    @Throws(JSONException::class)
    open fun objDefaultHint() {}
    open fun objDefaultProgressBar() {}

    @Throws(JSONException::class)
    abstract fun objCall()
    @Throws(JSONException::class)
    abstract fun objDefault()
    @Throws(JSONException::class)
    abstract fun objDeclaration()
    @Throws(JSONException::class)
    abstract fun objStylish()

    @Throws(JSONException::class)
    fun buildPopupMessage(mParameterPage: JSONObject?, vararg messageBuilder: String): JSONObject {
        var messageIcon = ""
        var messageTitle = ""
        var messageSubtitle = ""
        var mIconFilter = false
        if (messageBuilder.size == 3 || messageBuilder.size == 4) {
            messageIcon = messageBuilder[0]
            messageTitle = messageBuilder[1]
            messageSubtitle = messageBuilder[2]
            if (!messageIcon.contains("http")) mIconFilter = true
        } else if (mParameterPage != null && !mParameterPage.isNull("message_error_icon")) {
            // Error icons from page parameters are always filtered.
            mIconFilter = true
            messageIcon = mParameterPage.getString("message_error_icon")
            messageTitle = mParameterPage.getString("message_error_title")
            messageSubtitle = mParameterPage.getString("message_error_subtitle")
        } else if (mParameterPage != null && !mParameterPage.isNull("isNotifications")) {
            messageIcon = mParameterPage.getString("message_icon")
            messageTitle = mParameterPage.getString("message_title")
            messageSubtitle = mParameterPage.getString("message_subtitle")
        } else {
            // Fallback when the parameters are null or match neither key; the icon filter stays
            // false here.
            messageIcon = getString(R.string.message_error_icon)
            messageTitle = getString(R.string.message_error_title)
            messageSubtitle = getString(R.string.message_error_subtitle)
        }

        // m1 carries the fields every popup needs, and m2 carries the behaviour settings that get
        // nested under "mParameter".
        val m1 = JSONObject()
        val m2 = JSONObject()

        /* Master Mandatory */
        m1.put("mImage", messageIcon)
        m1.put("mTitle", messageTitle)
        m1.put("mSystemMenu", "")

        /* Parameter */
        m2.put("popup_message_icon_filter", mIconFilter)
        m2.put("popup_message_subtitle", messageSubtitle)
        m2.put("popup_message_cancel_status", false)
        m2.put("popup_message_cancel_text", "")
        // Defaults give a single "OK" button that closes the popup on tap, with the cancel button
        // hidden.
        m2.put("popup_message_ok_text", "OK")
        m2.put("popup_message_ok_auto_dismiss", true)

        // A fourth argument "true" turns the popup into a confirmation with a cancel button
        if(messageBuilder.size == 4 && messageBuilder[3] == "true") {
            // Turns the filter back off even if the icon name had switched it on. For example,
            // (null, "ic", "T", "S", "true") gives cancel_status true, ok_text "IYA" and no auto
            // dismiss.
            m2.put("popup_message_icon_filter", false)
            m2.put("popup_message_cancel_status", true)
            m2.put("popup_message_cancel_text", "Tutup")
            m2.put("popup_message_ok_text", "IYA")
            m2.put("popup_message_ok_auto_dismiss", false)
        }

        /* Append Parameter to Master */
        m1.put("mParameter", m2)
        return m1
    }

    /**
     * Only a false status acts; each false report starts the lost-connection activity again, and
     * true does nothing.
     */
    override fun networkState(status: Boolean) {
        if (!status) {
            startActivity(Intent(this, ActivitiesLostConnection::class.java))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Request codes must match the ones the calling screens pass when requesting permissions;
        // any other code is ignored here.
        when (requestCode) {
            25 -> {
                // When the result comes back empty, the rationale check is skipped.
                if (permissions.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // When the system will not show a rationale after a denial, the user has
                    // blocked further prompts, so a different message is shown than for a plain
                    // denial.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.isNotEmpty() && !shouldShowRequestPermissionRationale(permissions[0])) {
                        Toast.makeText(applicationContext, "shouldShowRequestPermissionRationale READ_PHONE_STATE", Toast.LENGTH_SHORT).show()
                    } else if (permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(applicationContext, "Ijin dibutuhkan", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            35 -> {
                // This assumes the request listed exactly READ_PHONE_STATE, GET_ACCOUNTS and
                // WRITE_EXTERNAL_STORAGE in that order. A shorter result array is not treated as
                // granted, and an empty one (an interrupted request) is ignored. permissionsListener
                // must already be set before this point.
                if (permissions.size >= 3 && grantResults.size >= 3 && permissions[0] == Manifest.permission.READ_PHONE_STATE && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[1] == Manifest.permission.GET_ACCOUNTS && grantResults[1] == PackageManager.PERMISSION_GRANTED && permissions[2] == Manifest.permission.WRITE_EXTERNAL_STORAGE && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    permissionsListener?.state(true)
                } else if (grantResults.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) && !shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS) && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionsListener?.state(false)
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                }
            }
            99 -> {
                // Same handling as request code 25 for the first permission, with different toast
                // texts.
                if (permissions.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.isNotEmpty() && !shouldShowRequestPermissionRationale(permissions[0])) {
                        Toast.makeText(applicationContext, "shouldShowRequestPermissionRationale READ_PHONE_STATE", Toast.LENGTH_SHORT).show()
                    } else if (permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(applicationContext, "PERMISSION_DENIED READ_PHONE_STATE", Toast.LENGTH_SHORT).show()
                    }
                }
                // The second entry is checked only after the first permission was granted, so at
                // most one of the two denial messages is shown per result.
                if (permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissions.isEmpty() || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[1])) {
                            Toast.makeText(applicationContext, "shouldShowRequestPermissionRationale GET_ACCOUNT", Toast.LENGTH_SHORT).show()
                        } else if (permissions.isNotEmpty() && grantResults[1] == PackageManager.PERMISSION_DENIED) {
                            Toast.makeText(applicationContext, "PERMISSION_DENIED GET_ACCOUNT", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }
}
