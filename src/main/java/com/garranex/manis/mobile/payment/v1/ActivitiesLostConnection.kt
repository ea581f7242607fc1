/*
 * Shows a full-screen notice while the device is offline, and closes itself once connectivity
 * returns. onCreate runs four setup steps in order: load the font and register a connectivity
 * broadcast receiver, then apply the status bar colour, icon tint and font, then wire the close
 * icon. The close icon and the back button both go through onBackPressed, which lets the user
 * leave only while isOnline reports a network. The receiver registered during setup is
 * unregistered in onDestroy.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.NetworkListener
import com.garranex.manis.mobile.payment.v1.network.NetworkChangeReceiver

@Suppress("NAME_SHADOWING")
class ActivitiesLostConnection : AppCompatActivity() {
    private lateinit var typeFace: Typeface
    private lateinit var networkChangeReceiver: NetworkChangeReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_lost_connection)

        // This must run before objectsStylish, which reads the lateinit typeFace; reversing them
        // would throw UninitializedPropertyAccessException.
        objectsDeclaration()
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    private fun objectsDeclaration() {
        typeFace =
            Typeface.createFromAsset(assets, "fonts/continuum/second.ttf")

        networkChangeReceiver = NetworkChangeReceiver(object :
            NetworkListener {
            override fun networkState(status: Boolean) {
                // A false status is ignored, so the screen stays up until a broadcast reports the
                // connection is back.
                if (status) {
                    finish()
                }
            }
        })
        val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkChangeReceiver, intentFilter)
    }

    private fun objectsDefault() {

    }

    private fun objectsStylish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor("#000000")
        }

        findViewById<ImageView>(R.id.ivClose).setColorFilter(Color.parseColor("#F0F0F0"), PorterDuff.Mode.SRC_ATOP)

        findViewById<TextView>(R.id.tvConnection).typeface = typeFace
    }

    private fun objectsAction() {
        findViewById<ImageView>(R.id.ivClose).setOnClickListener { onBackPressed() }
    }

    private fun isOnline(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo

        // Returns false when there is no active network; a network that is still connecting counts
        // as online.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting)
    }

    override fun onBackPressed() {
        // The close icon also calls this method, so leaving through either path is blocked while
        // offline.
        if (isOnline()) {
            super.onBackPressed()
        } else {
            Toast.makeText(this, R.string.internet_not_connected_message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in objectsDeclaration, so the receiver lives only as long as
        // this activity.
        unregisterReceiver(networkChangeReceiver)
    }

}
