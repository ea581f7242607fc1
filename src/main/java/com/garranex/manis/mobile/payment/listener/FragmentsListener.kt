/*
 * Callback that runs with a single integer result.
 */
package com.garranex.manis.mobile.payment.listener

interface FragmentsListener {
    fun execute(result: Int)
}
