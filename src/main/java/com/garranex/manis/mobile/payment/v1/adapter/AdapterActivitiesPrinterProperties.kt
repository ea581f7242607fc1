package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Receipt header and footer lines ({print_id, type, position, content}); the edit and delete
 * buttons report the row with "menu" set to "edit" or "hapus".
 */
class AdapterActivitiesPrinterProperties(context: Context, private val lines: JSONArray, private val adapterListener: AdapterListener) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v = convertView ?: layoutInflater.inflate(R.layout.activities_printer_properties_row, parent, false)
        val line = lines.getJSONObject(position)
        v.findViewById<TextView>(R.id.tvType).text = line.getString("type")
        v.findViewById<TextView>(R.id.tvPosition).text = line.getString("position")
        v.findViewById<TextView>(R.id.tvContent).text = line.getString("content")
        v.findViewById<ImageView>(R.id.ivEdit).setOnClickListener { adapterListener.result(row(line, "edit")) }
        v.findViewById<ImageView>(R.id.ivDelete).setOnClickListener { adapterListener.result(row(line, "hapus")) }
        return v
    }

    private fun row(line: JSONObject, menu: String): JSONObject {
        val row = JSONObject()
        row.put("menu", menu)
        row.put("type", line.getString("type"))
        row.put("position", line.getString("position"))
        row.put("content", line.getString("content"))
        row.put("print_id", line.getString("print_id"))
        return row
    }

    override fun getCount(): Int = lines.length()

    override fun getItem(position: Int): Any = lines.getJSONObject(position)

    override fun getItemId(position: Int): Long = position.toLong()
}
