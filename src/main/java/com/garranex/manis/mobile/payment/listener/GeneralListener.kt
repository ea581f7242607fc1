/*
 * Callback delivering one non-null value of any type.
 */
package com.garranex.manis.mobile.payment.listener

interface GeneralListener {
    fun result(any: Any)
}
