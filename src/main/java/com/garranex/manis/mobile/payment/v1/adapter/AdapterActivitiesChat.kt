/*
 * Feeds a RecyclerView with chat messages held in a JSONArray, one object per row with type,
 * message and time fields. Rows whose type is "me" get the activities_chat_me layout and view type
 * 0; every other type gets the others layout and view type 1. getItemViewType and onBindViewHolder
 * test type the same way, so each holder reaches the bind method that matches its layout. Own
 * messages show a formatted clock time, while other messages show the time field as given.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.text.format.DateFormat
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
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

/**
 * data is read by index on every call, so the row count and contents follow the array as it stands
 * when RecyclerView asks.
 */
class AdapterActivitiesChat(val context: Context, val data: JSONArray, val adapterListener: AdapterListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val calendar: Calendar = Calendar.getInstance()
    private val customDrawable = CustomDrawable()

    /**
     * A missing type makes getString throw JSONException; any value other than exactly "me",
     * compared case-sensitively, maps to 1.
     */
    override fun getItemViewType(position: Int): Int {
        var type = 0
        when (data.getJSONObject(position).getString("type") != "me") {
            true -> type = 1
            false -> type = 0
        }
        return type
    }

    /**
     * Only 0 selects the own-message layout; any other view type falls through to the others
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            0 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.activities_chat_me, parent, false)
                holder = MessageMe(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.activities_chat_others, parent, false)
                holder = MessageOthers(view)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return data.length()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = data.getJSONObject(position)
        // Writes the row index back into the shared message object, so the array element itself
        // changes on each bind.
        message.put("position",position)
        when(message.getString("type") == "me"){
            true -> onBindViewHolderMe(holder, message)
            false -> onBindViewHolderOthers(holder, message)
        }
    }

    /**
     * On API 16 and above the caller's radius array is used; older versions ignore it and always
     * pass the fixed eight-value array.
     */
    private fun setRadius(view: FrameLayout,color: String, radius: FloatArray) {
        when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            true -> view.background = (customDrawable.createRadius(color, radius))
            false -> view.setBackgroundDrawable(customDrawable.createRadius(color, floatArrayOf(15f ,15f ,15f ,15f ,0f ,0f ,15f ,15f)))
        }
    }

    inner class MessageMe(view: View) : RecyclerView.ViewHolder(view){
        val frameMessageMe: FrameLayout = view.findViewById(R.id.frameMessageMe)
        val tvMessageMe: TextView = view.findViewById(R.id.tvMessageMe)
        val tvMessageTimeMe: TextView = view.findViewById(R.id.tvMessageTimeMe)
        val ivTriangleMe: ImageView = view.findViewById(R.id.ivTriangleMe)
    }

    inner class MessageOthers(view: View) : RecyclerView.ViewHolder(view){
        val frameMessageOthers: FrameLayout = view.findViewById(R.id.frameMessageOthers)
        val tvMessageOthers: TextView = view.findViewById(R.id.tvMessageOthers)
        val tvMessageTimeOthers: TextView = view.findViewById(R.id.tvMessageTimeOthers)
        val ivTriangleOthers: ImageView = view.findViewById(R.id.ivTriangleOthers)
    }

    private fun onBindViewHolderMe(holder: RecyclerView.ViewHolder, message: JSONObject){

        // Time is epoch milliseconds. The one calendar is shared across binds, which works only
        // while binding stays on one thread.
        calendar.timeInMillis = message.getLong("time")

        holder.itemView.findViewById<TextView>(R.id.tvMessageMe).text = message.getString("message")
        // hh is the 12-hour field with no AM/PM marker, so a time of 14:05 shows as 02:05.
        holder.itemView.findViewById<TextView>(R.id.tvMessageTimeMe).text = DateFormat.format("hh:mm", calendar.time)
        // SRC_ATOP paints the colour only over the triangle's existing pixels, so its shape is
        // kept.
        holder.itemView.findViewById<ImageView>(R.id.ivTriangleMe).setColorFilter(Color.parseColor("#E2FFC7"), PorterDuff.Mode.SRC_ATOP)

        // fontContinuum is read statically from ActivitiesMaster, the same font table the
        // activities use.
        holder.itemView.findViewById<TextView>(R.id.tvMessageMe).typeface = ActivitiesMaster.fontContinuum[2]
        holder.itemView.findViewById<TextView>(R.id.tvMessageTimeMe).typeface = ActivitiesMaster.fontContinuum[2]

    }

    private fun onBindViewHolderOthers(holder: RecyclerView.ViewHolder, message: JSONObject){

        holder.itemView.findViewById<TextView>(R.id.tvMessageOthers).text = message.getString("message")
        // Unlike own messages, the time is shown as the raw string from the message, with no date
        // formatting.
        holder.itemView.findViewById<TextView>(R.id.tvMessageTimeOthers).text = message.getString("time")
        holder.itemView.findViewById<ImageView>(R.id.ivTriangleOthers).setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)

        holder.itemView.findViewById<TextView>(R.id.tvMessageOthers).typeface = ActivitiesMaster.fontContinuum[2]
        holder.itemView.findViewById<TextView>(R.id.tvMessageTimeOthers).typeface = ActivitiesMaster.fontContinuum[2]

    }

}
