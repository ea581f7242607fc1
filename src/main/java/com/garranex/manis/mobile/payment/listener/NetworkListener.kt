/*
 * Callback reporting a network state as a boolean.
 */
package com.garranex.manis.mobile.payment.listener

interface NetworkListener {
    fun networkState(status: Boolean)
}
