/*
 * Writes a picked seat class into tvSeatClassSubtitle: "title" becomes the shown text and
 * "content" goes into the view's tag. A missing key makes getString throw.
 */
package com.garranex.manis.mobile.payment.v1

import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener

import org.json.JSONObject

class SeatClassResultListener (private val outer: SeatClassClickListener) : AdapterListener {
    override fun result(result: JSONObject) = run {
        val tvSeatClassSubtitle = outer.pesawat.findViewById<TextView>(R.id.tvSeatClassSubtitle)
        tvSeatClassSubtitle.text = result.getString("title")
        tvSeatClassSubtitle.tag = result.getString("content")
    }
}
