package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster

import org.json.JSONArray
import org.json.JSONObject

/**
 * The profile rows of v1.ActivitiesProfile: each row {key, value, …} shows its key and the value
 * that the profile response holds under the row's "value" name (empty when it holds none).
 */
class AdapterActivitiesProfile(val context: Context, private val list: JSONArray, private val response: JSONObject) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: layoutInflater.inflate(R.layout.activities_profile_row, parent, false)
        val row = list.getJSONObject(position)
        view.findViewById<TextView>(R.id.tvProfileKey).text = row.getString("key")
        view.findViewById<TextView>(R.id.tvProfileValue).text = response.optString(row.optString("value"))
        view.findViewById<TextView>(R.id.tvProfileKey).typeface = ActivitiesMaster.fontContinuum[1]
        view.findViewById<TextView>(R.id.tvProfileValue).typeface = ActivitiesMaster.fontContinuum[2]
        return view
    }

    override fun getItem(position: Int): Any = list.getJSONObject(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = list.length()
}
