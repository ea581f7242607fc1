/*
 * Filters a list as the user types. On each text change it passes the current text to the filter
 * of the list's adapter. It assumes that adapter is an AdapterActivitiesDynamicFormSearch, and the
 * other two callbacks do nothing.
 */
package com.garranex.manis.mobile.payment.v1

import android.text.Editable
import android.text.TextWatcher
import android.widget.ListView

import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesDynamicFormSearch

class SearchAutoPopupTextWatcher(private val listItem : ListView) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        (listItem.adapter as AdapterActivitiesDynamicFormSearch).filter.filter(s.toString())
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }
}
