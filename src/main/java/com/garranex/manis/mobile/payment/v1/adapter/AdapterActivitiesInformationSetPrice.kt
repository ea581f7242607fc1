/*
 * Shows each object of a JSONArray as a row with its title in fontContinuum[1] and passes the
 * tapped object to AdapterListener.result. A new row is inflated on every getView call.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster.Companion.fontContinuum

import org.json.JSONArray
import org.json.JSONException

class AdapterActivitiesInformationSetPrice  constructor(
    val context: Context,
    private val templates: JSONArray,
    private val adapterListener: AdapterListener
) : BaseAdapter() {
    private val layoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        val convertView = layoutInflater.inflate(
            R.layout.activities_information_set_price_column,
            null,
            false
        )
        val frameItem: FrameLayout = convertView.findViewById(R.id.frameItem)
        val tvTitle: TextView = convertView.findViewById(R.id.tvTitle)
        val data = templates.getJSONObject(position)
        // If title is missing, getString throws and the catch logs it. The row is then returned
        // blank with no click listener, because the listener is set after the title.
        try {
            tvTitle.text = data.getString("title")
            tvTitle.typeface = fontContinuum[1]

            frameItem.setOnClickListener {
                adapterListener.result(data)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return convertView
    }

    /**
     * Returns the position, not the object; only the click listener hands out the object itself.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getCount(): Int {
        return templates.length()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
