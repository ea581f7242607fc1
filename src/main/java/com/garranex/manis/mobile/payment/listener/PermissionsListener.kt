/*
 * Callback for a permission state; Permissions passes true when nothing needs requesting.
 */
package com.garranex.manis.mobile.payment.listener

interface PermissionsListener {
    fun state(status: Boolean)
}
