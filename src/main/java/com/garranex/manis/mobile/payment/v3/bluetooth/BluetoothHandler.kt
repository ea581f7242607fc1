/*
 * Gives each instance an inner Handler subclass, bound to the constructing thread's Looper, that
 * adds no behavior of its own.
 */
package com.garranex.manis.mobile.payment.v3.bluetooth

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler

@SuppressLint("HandlerLeak")
class BluetoothHandler(context: Context) {
    val msg: Message = Message()

    inner class Message : Handler()
}
