package com.garranex.manis.mobile.payment.v1

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.bluetooth.BluetoothSerial
import com.garranex.manis.mobile.payment.listener.FragmentsListener

import org.json.JSONException
import org.json.JSONObject

/**
 * The home screen every sign-in path ends on. Its tabs (menu, transactions, notifications,
 * settings) read the shared state set here and call back the members below.
 */
class ActivitiesHome : ActivitiesMaster() {

    companion object {
        lateinit var activity: AppCompatActivity
        /** The menu item Home was opened with (the "data" extra), empty when none. */
        var data = JSONObject()
        /** The printer link, when one is connected. */
        var bluetoothSerial: BluetoothSerial? = null
    }

    /** The fonts of the tabs: the same order as fontContinuum. */
    @get:JvmName("font")
    val font: Array<Typeface?> get() = arrayOf(*fontContinuum)

    private var fragmentsListenerMenu: FragmentsListener? = null
    private var fragmentsListenerNotifications: FragmentsListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_home)

        objectsDeclaration()
    }

    private fun objectsDeclaration() {
        activity = this
        className = "act_home"
        data = try {
            JSONObject(intent.getStringExtra("data") ?: "")
        } catch (e: JSONException) {
            JSONObject()
        }
        objectsDeclarationNotificationsUpdate()
    }

    /** A pushed message (listener 99) refreshes the menu and notifications tabs. */
    private fun objectsDeclarationNotificationsUpdate() {
        notificationsUpdate = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && intent.getIntExtra("listener", 0) == 99) {
                    fragmentsListenerMenu?.execute(99)
                    fragmentsListenerNotifications?.execute(99)
                }
            }
        }
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(notificationsUpdate!!, IntentFilter("notifications.update"))
    }

    fun getFont(): Array<Typeface?> = font

    fun dpToPixel(dp: Int): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    fun setFragmentsListenerMenu(listener: FragmentsListener) {
        fragmentsListenerMenu = listener
    }

    fun setFragmentsListenerNotifications(listener: FragmentsListener) {
        fragmentsListenerNotifications = listener
    }

    /** The signed-in user's unread messages. */
    fun countUnReadMessage(): Int {
        val cursor = sqLiteDatabase.rawQuery("SELECT message_id FROM messages WHERE user_id=? AND read!='1'", arrayOf(sharedPreferences.getPreferences("user_id")))
        val count = cursor.count
        cursor.close()
        return count
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegisterBrodcast()
    }
}
