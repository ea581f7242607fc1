/*
 * Wraps one private SharedPreferences file, chosen by name and opened in init, behind string index
 * operators (pref["k"] = v and pref["k"]) plus bulk removal by key pattern. Every write uses
 * commit, so the change is saved synchronously before the call returns.
 */
package com.garranex.manis.mobile.payment.v2.helpers

import android.content.Context
import android.content.SharedPreferences

class SharedPref(context: Context, name: String) {
    val pref: SharedPreferences

    operator fun set(key: String, value: String) {
        val editable = pref.edit()
        editable.putString(key, value)
        editable.commit()
    }

    operator fun get(key: String): String {
        // A missing key returns the default instead of null, so callers cannot tell an absent key
        // from a stored empty value.
        return pref.getString(key, "")!!
    }

    /**
     * Removes keys that start with "user" or "member" (anchored regex) or contain "password"
     * anywhere; each removal is its own commit.
     */
    fun clearUserPref() {
        pref.all.map { (key, _) ->
            when {
                key.contains("^user".toRegex()) -> {
                    pref.edit().remove(key).commit()
                }
                key.contains("^member".toRegex()) -> {
                    pref.edit().remove(key).commit()
                }
                key.contains("password") -> {
                    pref.edit().remove(key).commit()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Removes every "sap_" key except those containing "sap_shipper"; e.g. sap_token is removed
     * and sap_shipper_id is kept.
     */
    fun clearSap() {
        pref.all.map { (key) ->
            if (key.startsWith("sap_")) {
                if (!key.contains("sap_shipper")) {
                    pref.edit().remove(key).commit()
                }
            }
        }
    }

    init {
        pref = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
