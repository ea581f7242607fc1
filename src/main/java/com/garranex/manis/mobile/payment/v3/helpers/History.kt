/*
 * Reads and deletes rows of the local history table and builds the option set for a history
 * dialog. get and delete each open the database through DatabaseHandler and match rows by the type
 * and history_id columns.
 */
package com.garranex.manis.mobile.payment.v3.helpers

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.database.DatabaseHandler

import org.json.JSONArray
import org.json.JSONObject

class History {
    companion object {

        /**
         * Returns every row whose type equals pageId, newest time first, as objects whose
         * history_id, content and time are read as strings; no match gives an empty array.
         */
        fun get(context: Context, pageId: String): JSONArray {
            val database: SQLiteDatabase = DatabaseHandler(context).writableDatabase
            val data = JSONArray()
            val cursor: Cursor = database.rawQuery(
                "SELECT * FROM history WHERE type=? order by time DESC",
                arrayOf(pageId)
            )
            while (cursor.moveToNext()) {
                val row = JSONObject()
                row.put(
                    "history_id",
                    cursor.getString(cursor.getColumnIndexOrThrow("history_id"))
                )
                row.put(
                    "content",
                    cursor.getString(cursor.getColumnIndexOrThrow("content"))
                )
                row.put(
                    "time",
                    cursor.getString(cursor.getColumnIndexOrThrow("time"))
                )
                data.put(row)
            }
            return data
        }

        /**
         * Deletes the row whose history_id equals the item's; getString throws JSONException if
         * the item lacks that key, and an unknown id deletes nothing.
         */
        fun delete(context: Context, item: JSONObject) {
            val database: SQLiteDatabase = DatabaseHandler(context).writableDatabase
            database.delete(
                "history", "history_id=?",
                arrayOf(item.getString("history_id"))
            )
        }

        /**
         * The keys object maps the dialog's content field to the content key of each row that get
         * returns.
         */
        fun getOptions(context: Context): JSONObject {
            return JSONObject()
                .put("dialog_type", "history")
                .put("title", context.getString(R.string.dialog_history_options_title))
                .put("hint", context.getString(R.string.dialog_history_options_hint))
                .put("keys", JSONObject()
                        .put("content", "content")
                )
        }
    }
}
