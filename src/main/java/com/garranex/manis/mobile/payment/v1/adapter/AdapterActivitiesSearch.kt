package com.garranex.manis.mobile.payment.v1.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.ActivitiesSearch

import org.json.JSONArray

/**
 * The rows the server found for a search, {title, subtitle?, …}; a tap hands the whole row to the
 * listener, which returns it to the form.
 */
class AdapterActivitiesSearch(val context: ActivitiesSearch, private val data: JSONArray, private val adapterListener: AdapterListener) : BaseAdapter() {
    private val layoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = layoutInflater.inflate(R.layout.activities_dynamic_form_search_row, null, false)
        val frameRow = view.findViewById<FrameLayout>(R.id.frameRow)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvSubTitle = view.findViewById<TextView>(R.id.tvSubTitle)
        val row = data.getJSONObject(position)

        tvTitle.text = row.getString("title")
        tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
        if (row.isNull("subtitle")) {
            tvSubTitle.visibility = View.GONE
        } else {
            tvSubTitle.text = row.getString("subtitle")
            tvSubTitle.typeface = ActivitiesMaster.fontContinuum[1]
        }
        frameRow.setBackgroundColor(if (position % 2 == 0) Color.parseColor("#FCFCFC") else Color.WHITE)
        frameRow.setOnClickListener { adapterListener.result(row) }
        return view
    }

    override fun getItem(position: Int): Any = position

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = data.length()
}
