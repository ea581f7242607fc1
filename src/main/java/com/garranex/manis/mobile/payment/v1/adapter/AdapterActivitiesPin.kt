package com.garranex.manis.mobile.payment.v1.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.ActivitiesPin

import org.json.JSONArray

/**
 * The PIN keypad: one key per entry {title, subtitle, action?}. A tap hands the entry to the
 * listener; the "process" key shows a check, and a key with an empty title does nothing.
 */
class AdapterActivitiesPin(val context: ActivitiesPin, private val keys: JSONArray, private val adapterListener: AdapterListener) : BaseAdapter() {
    private val layoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = layoutInflater.inflate(R.layout.activities_pin_column, null, false)
        val frameNumber = view.findViewById<FrameLayout>(R.id.frameNumber)
        val linearNumber = view.findViewById<LinearLayout>(R.id.linearNumber)
        val ivCheck = view.findViewById<ImageView>(R.id.ivCheck)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvSubtitle = view.findViewById<TextView>(R.id.tvSubtitle)
        val key = keys.getJSONObject(position)

        tvTitle.text = key.getString("title")
        tvSubtitle.text = key.getString("subtitle")
        tvTitle.typeface = ActivitiesMaster.fontContinuum[0]
        tvSubtitle.typeface = ActivitiesMaster.fontContinuum[2]
        if (key.optString("action") == "process") {
            linearNumber.visibility = View.GONE
            ivCheck.visibility = View.VISIBLE
        }
        frameNumber.setOnClickListener {
            if (key.getString("title").isNotEmpty()) adapterListener.result(key)
        }
        return view
    }

    override fun getItem(position: Int): Any = position

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = keys.length()
}
