package com.garranex.manis.mobile.payment.v1.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.garranex.manis.mobile.payment.listener.NetworkListener

/**
 * Reports to the listener, on every connectivity change, whether a network is connected.
 */
class NetworkChangeReceiver(private val listener: NetworkListener) : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent?) {
        val networkInfo = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        listener.networkState(networkInfo != null && networkInfo.isConnectedOrConnecting)
    }
}
