package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster

import org.json.JSONObject

/**
 * Rows of a popup list, data {type:"general", list:[{history_id, title, subtitle, time}]}. A row
 * tap reports the row with action "selected", a tap on its close icon "message" (the hint that a
 * long press deletes), a long press on the close icon "delete" and drops the row.
 */
class AdapterPopupMessageList(val context: Context, private val data: JSONObject, private val adapterListener: AdapterListener) :
    RecyclerView.Adapter<AdapterPopupMessageList.Holder>() {

    inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val frameItem: FrameLayout = v.findViewById(R.id.frameItem)
        val tvTitle: TextView = v.findViewById(R.id.tvTitle)
        val tvSubtitle: TextView = v.findViewById(R.id.tvSubtitle)
        val ivClose: ImageView = v.findViewById(R.id.ivClose)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(context).inflate(R.layout.helpers_popup_message_list_row, parent, false))
    }

    override fun getItemCount(): Int {
        return data.getJSONArray("list").length()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = data.getJSONArray("list").getJSONObject(position)
        holder.tvTitle.text = item.getString("title")
        holder.tvSubtitle.text = item.optString("subtitle")
        holder.tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
        holder.tvSubtitle.typeface = ActivitiesMaster.fontContinuum[1]
        holder.frameItem.setOnClickListener { report(item, "selected") }
        holder.ivClose.setOnClickListener { report(item, "message") }
        holder.ivClose.setOnLongClickListener {
            data.getJSONArray("list").remove(holder.adapterPosition)
            notifyItemRemoved(holder.adapterPosition)
            report(item, "delete")
            true
        }
    }

    private fun report(item: JSONObject, action: String) {
        adapterListener.result(JSONObject(item.toString()).put("action", action))
    }
}
