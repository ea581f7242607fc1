/*
 * Binds a JSON array of label and content pairs into the rows of a RecyclerView accounts list.
 * Each onBindViewHolder call reads the object at the same index and sets both texts and their
 * typefaces from ActivitiesMaster. It then gives the row frame a bottom-border background, built
 * by one CustomDrawable that serves every row.
 */
package com.garranex.manis.mobile.payment.v2.adapter

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v2.ActivitiesMaster

import org.json.JSONArray

class AdapterFragmentsActivitiesProfileAccounts(val context: Context, private val data: JSONArray, private val adapterListener: AdapterListener) :
        RecyclerView.Adapter<AdapterFragmentsActivitiesProfileAccounts.Holder>() {

    /**
     * Created once per adapter and asked for the border drawable on every bind.
     */
    private val customDrawable = CustomDrawable()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(context).inflate(R.layout.v2_fragments_activities_profile_accounts_row, parent, false))
    }

    override fun getItemCount(): Int {
        // The row count follows the array length, so an empty array shows no rows.
        return data.length()
    }

    inner class Holder(convertView: View): RecyclerView.ViewHolder(convertView) {
        val frameItem: FrameLayout = itemView.findViewById(R.id.frameItem)
        val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
        val tvContent: TextView = itemView.findViewById(R.id.tvContent)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // getJSONObject and getString throw JSONException if the element is not an object or a key
        // is missing, so every element needs both label and content.
        val jsonObject = data.getJSONObject(position)

        holder.tvLabel.text     = jsonObject.getString("label")
        holder.tvContent.text   = jsonObject.getString("content")

        holder.tvLabel.typeface       = ActivitiesMaster.fonts["continuum_second"]
        holder.tvContent.typeface     = ActivitiesMaster.fonts["continuum_third"]

        // The background property setter needs API 16, so older devices fall back to
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) // deprecated setBackgroundDrawable
            holder.frameItem.background    = customDrawable.borderBottom(ActivitiesMaster.color[0])
        else
            holder.frameItem.setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color[0]))
    }

}
