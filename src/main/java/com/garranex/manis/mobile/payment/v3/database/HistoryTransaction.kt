/*
 * Copies selected form values from a request into the local history table when the parameter's
 * history.save flag is true. For each name in history.fields, it scans every key of the request's
 * form object. It inserts one row per match, with the parameter id as type, the form value as
 * content and the current time in milliseconds. A missing history object, save flag or id throws
 * JSONException.
 */
package com.garranex.manis.mobile.payment.v3.database

import android.content.ContentValues
import android.content.Context
import com.garranex.manis.mobile.payment.v1.database.DatabaseHandler
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class HistoryTransaction {
    companion object {
        @Throws(JSONException::class)
        fun save(context: Context, parameter: JSONObject, request: JSONObject) {
            if (parameter.getJSONObject("history").getBoolean("save")) {
                val databaseHandler = DatabaseHandler(context)
                val database = databaseHandler.writableDatabase
                val fields = parameter.getJSONObject("history").getJSONArray("fields")
                var sequence = 0

                while (sequence < fields.length()) {
                    val field = fields.get(sequence)

                    // A missing or JSON-null form skips the scan for this field, so nothing is
                    // inserted for it.
                    if (!request.isNull("form")) {
                        val keys = request.getJSONObject("form").keys()

                        while (keys.hasNext()) {
                            val key = keys.next()

                            // field comes from JSONArray.get, so only a string entry can equal a
                            // key; a name listed twice inserts two rows.
                            if (field == key) {
                                val values = ContentValues()
                                values.put("type", parameter.getString("id"))
                                values.put("content", request.getJSONObject("form").getString(key))
                                values.put("time", Date().time)
                                database.insert("history", null, values)
                            }
                        }
                    }

                    sequence++
                }
            }
        }
    }
}
