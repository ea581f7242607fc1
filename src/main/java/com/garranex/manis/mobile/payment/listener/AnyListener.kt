/*
 * Callback receiving any number of nullable values, possibly none.
 */
package com.garranex.manis.mobile.payment.listener

interface AnyListener {
    fun result(vararg any: Any?)
}
