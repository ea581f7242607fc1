/*
 * Fills list rows from a JSONArray of objects, each with a required "title" and an optional
 * "subtitle". Every bind sets the texts and typefaces from ActivitiesMaster.fontContinuum. It also
 * adds a click handler that passes the row's JSONObject to adapterListener and shades
 * even-numbered rows.
 */
package com.garranex.manis.mobile.payment.v1.adapter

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
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster

import org.json.JSONArray
import org.json.JSONObject

class AdapterBSDList(val context: Context,
                     private val data: JSONArray,
                     private val adapterListener: AdapterListener)
    : RecyclerView.Adapter<AdapterBSDList.holder>() {


    inner class holder(v: View): RecyclerView.ViewHolder(v){
        val frameItem   = v.findViewById<FrameLayout>(R.id.frameItem)
        val tvTitle     = v.findViewById<TextView>(R.id.tvTitle)
        val tvSubtitle  = v.findViewById<TextView>(R.id.tvSubtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): holder {
        return holder(
            LayoutInflater.from(context).inflate(R.layout.helpers_bsd_list_row, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return data.length()
    }

    override fun onBindViewHolder(holder: holder, position: Int) {
        val item = data.getJSONObject(position)
        // getString throws a JSONException when "title" is missing, so every row must have one.
        holder.tvTitle.text = item.getString("title")
        // The subtitle is shown when the row has one and hidden otherwise.
        if(!item.isNull("subtitle")){
            holder.tvSubtitle.visibility = View.VISIBLE
            holder.tvSubtitle.text = item.getString("subtitle")
        } else {
            holder.tvSubtitle.visibility = View.GONE
        }
        // The title uses fontContinuum entry 2 and the subtitle uses entry 1, so that array must
        // hold at least three typefaces.
        holder.tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
        holder.tvSubtitle.typeface = ActivitiesMaster.fontContinuum[1]
        // A tap anywhere on the row reports the bound JSONObject itself.
        holder.frameItem.setOnClickListener {
            adapterListener.result(item)
        }

        // Only even positions (0, 2, 4...) get the light background here, and this method never
        // sets a background on odd positions.
        if(position % 2 == 0){
            holder.frameItem.setBackgroundColor(
                Color.parseColor("#F9F9F9")
            )
        }
    }
}
