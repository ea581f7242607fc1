/*
 * Checks whether a required dynamic-form field is still unfilled, using the value that the field
 * widgets store in the activity's mapFormInput under the field's "name". It also builds the
 * message shown for an empty field.
 */
package com.garranex.manis.mobile.payment.v3.form

import android.content.Context
import android.util.Log
import com.garranex.manis.mobile.payment.v3.ActivitiesDynamicForm
import org.json.JSONObject

class Form {

    companion object {
        private val className = this::class.java.simpleName
        fun isEmpty(context: Context, form: JSONObject): Boolean {
            val activity = context as ActivitiesDynamicForm
            if (form.getString("type") == "select") {
                Log.d(className, "form $form")
                Log.d(className, "form ${activity.mapFormInput[form.getString("name")]}")
            }
            // A field is empty only when "required" is true and its stored value is null, prints
            // as "", or prints as "99". An unchecked checkbox stores false, which prints as
            // "false" and so counts as filled.
            return form.getBoolean("required") && (activity.mapFormInput[form.getString("name")] == null || activity.mapFormInput[form.getString("name")].toString().isEmpty() || activity.mapFormInput[form.getString("name")].toString() == "99")
        }

        fun getMsgEmpty(form: JSONObject, parameter: JSONObject): String {
            // "default" means the text is looked up in parameter.text.message.empty by field type,
            // with "$label" replaced. For example, "$label is required" becomes "Bank is
            // required". Any other value is used as the message itself.
            return if (form.getString("message_empty") == "default") {
                val text = parameter.getJSONObject("text")
                val message = text.getJSONObject("message")
                val empty = message.getJSONObject("empty")
                val msgEmpty = empty.getString(form.getString("type"))
                msgEmpty.replace("\$label", form.getString("label"))
            } else {
                form.getString("message_empty")
            }
        }
    }
}
