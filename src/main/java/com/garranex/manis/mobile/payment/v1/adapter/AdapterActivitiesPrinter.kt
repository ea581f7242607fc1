package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener

import org.json.JSONArray

/**
 * Paired Bluetooth devices, each row a {name, address} object; tapping a row reports that object.
 */
class AdapterActivitiesPrinter(context: Context, private val devices: JSONArray, private val adapterListener: AdapterListener) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v = convertView ?: layoutInflater.inflate(R.layout.activities_printer_row, parent, false)
        val device = devices.getJSONObject(position)
        v.findViewById<TextView>(R.id.tvName).text = device.optString("name")
        v.findViewById<TextView>(R.id.tvAddress).text = device.getString("address")
        v.setOnClickListener { adapterListener.result(device) }
        return v
    }

    override fun getCount(): Int = devices.length()

    override fun getItem(position: Int): Any = devices.getJSONObject(position)

    override fun getItemId(position: Int): Long = position.toLong()
}
