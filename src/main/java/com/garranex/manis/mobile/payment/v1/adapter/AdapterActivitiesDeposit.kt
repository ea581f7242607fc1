/*
 * Renders a JSON array of deposit entries as a list in which each object is either a section
 * divider or a tappable option row. getView inflates a row layout, reads the object at that
 * position and shows one of two frames in it. A row object's "system" value picks the frame, and
 * only option rows get a click handler. A tap on an enabled row passes the row's JSONObject to
 * AdapterListener.result, while disabled rows are tinted #B2B2B2 and ignore taps.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.toolbox.NetworkImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONArray

class AdapterActivitiesDeposit (val context: Context, private val collectionList: JSONArray, private val adapterListener: AdapterListener): BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A new view is inflated on every call and convertView is ignored, so no state carries
        // over from a recycled row.
        val view = layoutInflater.inflate(R.layout.activities_deposit_row, null)

        val data = collectionList.getJSONObject(position)

        val frameDivider = view!!.findViewById<FrameLayout>(R.id.frameDivider)
        val tvDividerTitle = view.findViewById<TextView>(R.id.tvDividerTitle)
        val frameRow = view.findViewById<FrameLayout>(R.id.frameRow)
        val nivIcon : NetworkImageView = view.findViewById(R.id.nivIcon)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvSubTitle = view.findViewById<TextView>(R.id.tvSubTitle)
        val ivIndicator = view.findViewById<ImageView>(R.id.ivIndicator)

        // Every object needs a "system" key, because getString throws JSONException when it is
        // absent. Option rows also need "icon", "title", "subtitle" and "disable".
        if(data.getString("system") == "divider"){
            frameDivider.setVisibility(View.VISIBLE)
            frameRow.setVisibility(View.GONE)

            tvDividerTitle.setText(data.getString("title"))
            tvDividerTitle.typeface = ActivitiesMaster.fontContinuum[2]
        } else {
            // Any icon string containing "http" is loaded through the shared Volley image loader.
            // Any other value is taken as a mipmap name, so "ic_bank" resolves to the resource
            // with that name, or to 0 if there is none.
            if(data.getString("icon").contains("http")) {
                nivIcon.setImageUrl(data.getString("icon"), MySingleton.getInstance(context).imageLoader)
            } else {
                nivIcon.setDefaultImageResId(context.resources.getIdentifier(data.getString("icon"), "mipmap", context.packageName))
            }
            tvTitle.setText(data.getString("title"))
            tvSubTitle.setText(data.getString("subtitle"))
            tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
            tvSubTitle.typeface = ActivitiesMaster.fontContinuum[2]
            // Color.parseColor throws IllegalArgumentException if the first ActivitiesMaster.color
            // entry is not a valid colour string.
            ivIndicator.setColorFilter(Color.parseColor(ActivitiesMaster.color[0]))

            //disable
            if (data.getBoolean("disable")){
                // These calls come after the normal styling so they replace it. The indicator's
                // filter set just above is overwritten here.
                nivIcon.setColorFilter(Color.parseColor("#B2B2B2"), PorterDuff.Mode.SRC_ATOP)
                tvTitle.setTextColor(Color.parseColor("#B2B2B2"))
                tvSubTitle.setTextColor(Color.parseColor("#B2B2B2"))
                ivIndicator.setColorFilter(Color.parseColor("#B2B2B2"), PorterDuff.Mode.SRC_ATOP)
            }

            // The "disable" flag is read again at tap time from the same JSONObject, so a change
            // made to the object after binding is honoured.
            frameRow!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    if (!data.getBoolean("disable")) {
                        adapterListener.result(data)
                    }
                }
            })
        }

        return view
    }

    /**
     * Returns the position rather than the JSON object, so callers that need the row data get it
     * through the listener.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return collectionList.length()
    }
}
