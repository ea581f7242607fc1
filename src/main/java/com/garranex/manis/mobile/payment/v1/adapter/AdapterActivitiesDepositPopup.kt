/*
 * Lists deposit amount options for a popup, where each JSON object supplies an icon, an optional
 * tint, an amount, an information line and a disable flag. getView builds a fresh row for each
 * position, sets the icon, applies the tints, fills in the text and attaches a click handler. A
 * tap passes the row's JSONObject to AdapterListener.result unless the row is disabled.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.android.volley.toolbox.NetworkImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.volley.MySingleton

import java.text.NumberFormat

import org.json.JSONArray

class AdapterActivitiesDepositPopup (val context: Context, private val collectionList: JSONArray, private val adapterListener: AdapterListener): BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * One formatter serves all rows and uses the default locale captured when the adapter is
     * built.
     */
    private val numberFormat: NumberFormat = NumberFormat.getInstance()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A new view is inflated every time, so styling from an earlier row cannot leak into this
        // one.
        val view = layoutInflater.inflate(R.layout.activities_deposit_popup_row, null)

        val data = collectionList.getJSONObject(position)

        val frameItem = view!!.findViewById<FrameLayout>(R.id.frameItem)
        val nivIcon : NetworkImageView = view.findViewById(R.id.nivIcon)
        val tvNominal = view.findViewById<TextView>(R.id.tvNominal)
        val tvInformation = view.findViewById<TextView>(R.id.tvInformation)

        // A value containing "http" is fetched through Volley. Any other value is looked up as a
        // mipmap resource name in this package.
        if(data.getString("icon").contains("http")) {
            nivIcon.setImageUrl(data.getString("icon"), MySingleton.getInstance(context).imageLoader)
        } else {
            nivIcon.setDefaultImageResId(context.resources.getIdentifier(data.getString("icon"), "mipmap", context.packageName))
        }

        // "icon_color_filter" must be present. When it is true, "default" selects the first
        // ActivitiesMaster.color entry, and any other value is parsed as a colour such as
        // "#FF0000".
        if (data.getBoolean("icon_color_filter")) {
            if (data.getString("icon_color") == "default") {
                nivIcon.setColorFilter(Color.parseColor(ActivitiesMaster.color[0]))
            } else {
                nivIcon.setColorFilter(Color.parseColor(data.getString("icon_color")))
            }
        }

        //disable
        if (data.getBoolean("disable")) {
            // This runs after the optional tint, so a disabled row always shows #B2B2B2 whatever
            // "icon_color" says.
            nivIcon.setColorFilter(Color.parseColor("#B2B2B2"))
            tvNominal.setTextColor(Color.parseColor("#B2B2B2"))
            tvInformation.setTextColor(Color.parseColor("#B2B2B2"))
        }

        // For example, a nominal of 50000 shows as "Rp. 50,000" under a US locale and as "Rp.
        // 50.000" under an Indonesian one.
        tvNominal.setText("Rp. " + numberFormat.format(data.getDouble("nominal")))
        tvInformation.setText(data.getString("information"))
        tvNominal.typeface = ActivitiesMaster.fontContinuum[2]
        tvInformation.typeface = ActivitiesMaster.fontContinuum[2]

        frameItem!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The flag is checked again on each tap, so a disabled row never reaches the
                // listener.
                if (!data.getBoolean("disable")) {
                    adapterListener.result(data)
                }
            }
        })

        return view
    }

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
