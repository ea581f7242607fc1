/*
 * Renders settings rows from a JSON array, showing "mTitle" and a subtitle looked up in the
 * entry's "mParameter" JSON. Rows alternate between white and light grey, and a tap hands the
 * whole entry to adapterListener. convertView is reused, so text, background and listener are all
 * reassigned on each bind.
 */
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
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster

import org.json.JSONArray
import org.json.JSONObject

class AdapterFragmentsSettings(val context: ActivitiesHome, private val dataSettings: JSONArray, private val adapterListener: AdapterListener) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v = convertView ?: layoutInflater.inflate(R.layout.fragments_settings_row, null)
        val frameRow = v.findViewById<FrameLayout>(R.id.frameRow)
        val tvTitle = v.findViewById<TextView>(R.id.tvTitle)
        val tvSubTitle = v.findViewById<TextView>(R.id.tvSubTitle)
        val data = dataSettings.getJSONObject(position)
        val nParameter = JSONObject(data.getString("mParameter"))
        tvTitle.text = data.getString("mTitle")
        // The key is built from "mSystemMenu", so "profile" reads "act_profile_subtitle". A
        // missing key throws JSONException.
        tvSubTitle.text = nParameter.getString("act_"+data.getString("mSystemMenu")+"_subtitle")
        tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
        tvSubTitle.typeface = ActivitiesMaster.fontContinuum[1]
        // Even rows are white and odd rows are #FCFCFC. Both branches set a colour, so a recycled
        // row never keeps its old one.
        if(position%2 == 0) frameRow.setBackgroundColor(Color.WHITE) else frameRow.setBackgroundColor(Color.parseColor("#FCFCFC"))
        // The listener is replaced on every bind, so a recycled row reports the entry for its
        // current position.
        frameRow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                adapterListener.result(data)
            }
        })
        return v
    }

    override fun getCount(): Int {
        return dataSettings.length()
    }

    override fun getItem(position: Int): Any {
        // Returns the position, not the entry JSON.
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
