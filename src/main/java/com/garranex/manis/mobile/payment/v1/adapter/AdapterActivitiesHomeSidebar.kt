/*
 * Builds sidebar menu rows from a JSONArray in which each object gives an icon source under
 * mImage, a title under mTitle and an update flag under mSystemUpdate. getView inflates a new row
 * and asks Image.load for the icon at half the icon view's layout size. It shows a tinted
 * indicator when the flag is set and hands the tapped object to AdapterListener.result.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster.Companion.color
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster.Companion.fontContinuum
import com.garranex.manis.mobile.payment.v3.network.Image

import org.json.JSONArray
import org.json.JSONObject

class AdapterActivitiesHomeSidebar constructor(
    private val context: ActivitiesHome,
    private val menu: JSONArray,
    private val adapterListener: AdapterListener
) : BaseAdapter() {
    private val layoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        @SuppressLint("InflateParams", "ViewHolder") val convertView =
            layoutInflater.inflate(R.layout.activities_home_sidebar_row, null)
        val jsonObject = menu.getJSONObject(position)

        val frameRow: FrameLayout = convertView.findViewById(R.id.frameRow)
        val ivIcon: ImageView = convertView.findViewById(R.id.ivIcon)
        val tvTitle: TextView = convertView.findViewById(R.id.tvTitle)
        val ivIndicator: ImageView = convertView.findViewById(R.id.ivIndicator)
        // The row's tag keeps the item's JSON object, so code holding the view can read it back.
        frameRow.tag = jsonObject

        //Image
        val paramsExtension: FrameLayout.LayoutParams = ivIcon.layoutParams as FrameLayout.LayoutParams

        // Sizes come from the icon's layout params, so a width of 96 becomes 48. Integer division
        // turns match_parent (-1) into 0 and wrap_content (-2) into -1.
        val json = JSONObject()
        json.put("width", paramsExtension.width / 2)
        json.put("height", paramsExtension.height / 2)

        val string = jsonObject.getString("mImage")
        Image.load(context, string, json).into(ivIcon, null)

        //Setting
        tvTitle.text = jsonObject.getString("mTitle")
        tvTitle.typeface = fontContinuum[2]

        // Android's org.json getString coerces values, so both a JSON true and the string "true"
        // show the indicator. Otherwise the indicator keeps the visibility set in the row layout.
        // The tint applies color[0] with SRC_ATOP over the icon's pixels.
        if (jsonObject.getString("mSystemUpdate") == "true") {
            ivIndicator.visibility = View.VISIBLE
            ivIndicator.setColorFilter(Color.parseColor(color[0]), PorterDuff.Mode.SRC_ATOP)
        }
        frameRow.setOnClickListener {
            adapterListener.result(jsonObject)
        }
        return convertView
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getCount(): Int {
        return menu.length()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
