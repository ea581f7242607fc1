/*
 * Callback that hands a JSONObject result to the implementer.
 */
package com.garranex.manis.mobile.payment.listener

import org.json.JSONObject

interface AdapterListener {
    fun result(result: JSONObject)
}
