/*
 * Offers the same init signature as the other form builders, but calling it leaves the container
 * unchanged.
 */
package com.garranex.manis.mobile.payment.v3.form

import android.content.Context
import android.view.ViewGroup

import org.json.JSONObject

class FormNumberPicker {

    companion object {

        fun init(context: Context, container: ViewGroup, form: JSONObject, options: JSONObject,
                 vararg params: Any) {


        }
    }
}
