/*
 * Wraps one private SharedPreferences file, opened by the given name, for string reads and writes
 * and for bulk removal of user-related keys.
 */
package com.garranex.manis.mobile.payment.v1.helpers

import android.content.Context
import android.content.SharedPreferences

class MySharedPreferences(context: Context, name: String) {

    val sharedPreferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun setPreferences(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        // commit() writes synchronously, so the value is stored before setPreferences returns.
        editor.commit()
    }

    fun getPreferences(key: String): String {
        // A missing key gives the empty-string default instead of null.
        return sharedPreferences.getString(key, "")!!
    }

    // Removes every entry whose key starts with "user" or "member", or contains "password"
    fun clearUserPreferences() {
        val prefs = sharedPreferences.all
        for (entry in prefs.entries) {
            if("^user".toRegex().containsMatchIn(entry.key)) {
                // Each matching key is removed with its own editor and commit.
                sharedPreferences.edit().remove(entry.key).commit()
            } else if("^member".toRegex().containsMatchIn(entry.key)) {
                sharedPreferences.edit().remove(entry.key).commit()
            } else if (entry.key.contains("password")) {
                sharedPreferences.edit().remove(entry.key).commit()
            }
        }
    }
}
