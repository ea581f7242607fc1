package com.garranex.manis.mobile.payment.listener

/**
 * Callback of a menu action or popup: go on with it, or stop it.
 */
interface MenuListener {
    fun continueExec(any: Any?)
    fun cancelExec(any: Any?)
}
