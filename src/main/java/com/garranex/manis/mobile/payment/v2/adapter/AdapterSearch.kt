/*
 * Shows search results held in a JSON array as striped, clickable RecyclerView rows, with the row
 * format picked by the type string in options. Every type inflates the same address layout, and
 * onBindViewHolder routes binding by type to one of two methods. Address rows build their text
 * from nested objects, while address_sap rows take flat title and subtitle fields. Both methods
 * colour the row by index parity and pass the whole JSON object to AdapterListener.result on a
 * tap.
 */
package com.garranex.manis.mobile.payment.v2.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v2.ActivitiesMaster

import org.json.JSONArray
import org.json.JSONObject

class AdapterSearch(val context: Context, private val data: JSONArray, private val options: JSONObject, private val listener: AdapterListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            // options.getString throws JSONException when type is absent, so options must carry it
            // for both creation and binding.
            options.getString("type") == "address" -> HolderAddress(    LayoutInflater.from(context).inflate(R.layout.v2_activities_search_address, parent, false))
            else -> HolderAddress(    LayoutInflater.from(context).inflate(R.layout.v2_activities_search_address, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return data.length()
    }

    /**
     * The bind methods do not read these fields; they look the views up again through itemView, so
     * they rely only on the layout having tvAddressLabel, tvDetail and frameItem.
     */
    inner class HolderAddress(convertView: View): RecyclerView.ViewHolder(convertView) {
        val frameItem: FrameLayout = itemView.findViewById(R.id.frameItem)
        val tvAddress: TextView    = itemView.findViewById(R.id.tvAddressLabel)
        val tvDetail: TextView     = itemView.findViewById(R.id.tvDetail)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only address and address_sap have a bind path; any other type leaves the row as it was
        // inflated or last bound.
        when {
            options.getString("type") == "address"      -> onBindViewHolderAddress(holder, position)
            options.getString("type") == "address_sap"  -> onBindViewHolderAddressSAP(holder, position)
        }
    }

    private fun onBindViewHolderAddress(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data.getJSONObject(position)

        holder.itemView.findViewById<TextView>(R.id.tvAddressLabel).text = item.getJSONObject("kelurahan").getString("name")
        // The detail line is the provinsi name, a comma, the kecamatan name, a space and kodePos;
        // for example, names P and K with kodePos 12345 give "P, K 12345". Each nested object and
        // key must exist, or JSONException is thrown.
        holder.itemView.findViewById<TextView>(R.id.tvDetail).text = item.getJSONObject("provinsi").getString("name") + ", " + item.getJSONObject("kecamatan").getString("name") + " " + item.getString("kodePos")

        holder.itemView.findViewById<TextView>(R.id.tvAddressLabel).typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.itemView.findViewById<TextView>(R.id.tvDetail).typeface = ActivitiesMaster.fonts["continuum_second"]
        // The listener receives the full item object rather than the shown text, so callers can
        // read any of its fields.
        holder.itemView.findViewById<FrameLayout>(R.id.frameItem).setOnClickListener { listener.result(item) }

        // Even positions get white and odd ones #F9F9F9; both branches set a colour, so a recycled
        // row never keeps its old stripe.
        if (position % 2 == 0)
            holder.itemView.findViewById<FrameLayout>(R.id.frameItem).setBackgroundColor(Color.WHITE)
        else
            holder.itemView.findViewById<FrameLayout>(R.id.frameItem).setBackgroundColor(Color.parseColor("#F9F9F9"))
    }

    private fun onBindViewHolderAddressSAP(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data.getJSONObject(position)

        // Reads flat title and subtitle strings; if either is missing, JSONException is thrown.
        holder.itemView.findViewById<TextView>(R.id.tvAddressLabel).text = item.getString("title")
        holder.itemView.findViewById<TextView>(R.id.tvDetail).text = item.getString("subtitle")

        holder.itemView.findViewById<TextView>(R.id.tvAddressLabel).typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.itemView.findViewById<TextView>(R.id.tvDetail).typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.itemView.findViewById<FrameLayout>(R.id.frameItem).setOnClickListener { listener.result(item) }

        if (position % 2 == 0)
            holder.itemView.findViewById<FrameLayout>(R.id.frameItem).setBackgroundColor(Color.WHITE)
        else
            holder.itemView.findViewById<FrameLayout>(R.id.frameItem).setBackgroundColor(Color.parseColor("#F9F9F9"))
    }
}
