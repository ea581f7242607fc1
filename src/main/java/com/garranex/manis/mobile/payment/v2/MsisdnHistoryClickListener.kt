/*
 * Reads every row of the history table, newest first, into a JSON object of type "general" whose
 * "list" holds one entry per row. When that list is empty it shows the configured empty-history
 * toast. Otherwise it opens a PopupMessageList with the list, and the popup's results go to
 * MsisdnHistoryResultListener, which reaches the digipos activity through this listener.
 */
package com.garranex.manis.mobile.payment.v2

import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessageList

import org.json.JSONArray
import org.json.JSONObject

class MsisdnHistoryClickListener(
    val digipos: ActivitiesDigipos
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val cursor = ActivitiesMaster.sqLiteDatabase.rawQuery("SELECT * FROM history ORDER BY time DESC", null)
        val objectHmHistory = JSONObject()
        objectHmHistory.put("type", "general")
        objectHmHistory.put("list", JSONArray())
        while (cursor.moveToNext()) {
            val objectHistory = JSONObject()
            objectHistory.put("history_id", cursor.getString(cursor.getColumnIndexOrThrow("history_id")))
            // The row's content becomes the entry title and its type the subtitle; history_id is
            // kept so a delete can target that exact row.
            objectHistory.put("title", cursor.getString(cursor.getColumnIndexOrThrow("content")))
            objectHistory.put("subtitle", cursor.getString(cursor.getColumnIndexOrThrow("type")))
            objectHistory.put("time", cursor.getString(cursor.getColumnIndexOrThrow("time")))
            objectHmHistory.getJSONArray("list").put(objectHistory)
        }
        if (objectHmHistory.getJSONArray("list").length() == 0) {
            Toast.makeText(digipos.applicationContext,
                digipos.parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty").getString("history"),
                Toast.LENGTH_SHORT).show()
        } else {
            val popup = PopupMessageList.init(digipos)
            val toolbarTitle = digipos.findViewById<TextView>(R.id.toolbarTitle)
            // The popup title is taken from whatever text the toolbar shows at that moment.
            popup.show(toolbarTitle.text.toString(), objectHmHistory, MsisdnHistoryResultListener(this))
        }
    }
}
