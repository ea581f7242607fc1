/*
 * Callback for a string result; implementations may throw JSONException from it.
 */
package com.garranex.manis.mobile.payment.listener

import org.json.JSONException

interface RequestListener {
    @Throws(JSONException::class)
    fun result(result: String)
}
