/*
 * Handles actions reported back from the history popup. "selected" copies the entry title into the
 * etMsisdn field, "delete" removes the matching history row by history_id, and "message" shows the
 * configured delete toast.
 */
package com.garranex.manis.mobile.payment.v2

import android.widget.EditText
import android.widget.Toast

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener

import org.json.JSONObject

class MsisdnHistoryResultListener(private val parent: MsisdnHistoryClickListener) :
    AdapterListener {
    override fun result(result: JSONObject) {
        // Any other action value is ignored, since this when has no else branch.
        when(result.getString("action")) {
            "selected" -> {
                val etMsisdn = parent.digipos.findViewById<EditText>(R.id.etMsisdn)
                etMsisdn
                    .setText(result.getString("title"))
            }
            "delete" -> {
                ActivitiesMaster.sqLiteDatabase
                    .delete("history", "history_id=?", arrayOf(result.getString("history_id")))
            }
            "message" -> Toast.makeText(parent.digipos.applicationContext,
                parent.digipos.parameter.getJSONObject("text").getJSONObject("message").getString("delete_message"),
                Toast.LENGTH_SHORT).show()
        }
    }
}
