/*
 * Builds one cell per entry of menu's "data" array, using the box layout or the ring layout
 * depending on the isBox flag. Both paths request the icon at the ImageView's layout size, load
 * "mImage", and set "mTitle" in font fontContinuum[2]. A tap passes the whole entry JSON to
 * adapterListener. Colours and fonts are read from static arrays on ActivitiesMaster, which must
 * be populated before any cell is built. Every call inflates a fresh view, and convertView is
 * never reused.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v3.network.Image

import org.json.JSONObject

class AdapterFragmentsMenuContainer(val context: Context, val menu: JSONObject, private val isBox: Boolean, val adapterListener: AdapterListener): BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The isBox constructor flag chooses the builder. The box builder shares the flag's name.
        return if(isBox) isBox(position) else isCircle(position)
    }

    private fun isBox(position: Int): View {
        val v = layoutInflater.inflate(R.layout.fragments_menu_container_box, null, false)
        val cardItem = v.findViewById<CardView>(R.id.cardItem)
        val ivIcon = v.findViewById<ImageView>(R.id.ivIcon)
        val tvTitle = v.findViewById<TextView>(R.id.tvTitle)
        val data = menu.getJSONArray("data").getJSONObject(position)
        // The XML layout size becomes the requested image size, so a MATCH_PARENT or WRAP_CONTENT
        // value would be sent as -1 or -2.
        val params = ivIcon.layoutParams as LinearLayout.LayoutParams

        val mSize = JSONObject()
        mSize.put("width", params.width)
        mSize.put("height", params.height)

        val nUrl = data.getString("mImage")
        // With a null listener nothing runs after loading, and the cell keeps its layout size.
        Image.load(context, nUrl, mSize).into(ivIcon, null)

        tvTitle.text = data.getString("mTitle")
        tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
        // Box titles use color[0] as the background. Ring titles use color[2] as the text colour.
        tvTitle.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))

        cardItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The listener gets the full entry object, not the position.
                adapterListener.result(data)
            }
        })

        return v
    }

    private fun isCircle(position: Int): View {
        val v = layoutInflater.inflate(R.layout.fragments_menu_container_ring, null, false)
        val layout = v.findViewById<FrameLayout>(R.id.frameIcon)
        val ivIcon = v.findViewById<ImageView>(R.id.ivIcon)
        val tvTitle = v.findViewById<TextView>(R.id.tvTitle)
        val data = menu.getJSONArray("data").getJSONObject(position)
        // The ring layout's icon sits in a FrameLayout, so these params are cast to FrameLayout.
        // Any other parent would throw ClassCastException.
        val params = ivIcon.layoutParams as FrameLayout.LayoutParams

        val mSize = JSONObject()
        mSize.put("width", params.width)
        mSize.put("height", params.height)

        val nUrl = data.getString("mImage")
        Image.load(context, nUrl, mSize).into(ivIcon, null)

        tvTitle.text = data.getString("mTitle")
        tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
        tvTitle.setTextColor(Color.parseColor(ActivitiesMaster.color[2]))

        val count = menu.getJSONArray("data").length() - 1
        layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                adapterListener.result(data)
            }
        })
        return v
    }

    override fun getCount(): Int {
        // The array is re-read on every call. A menu without "data" throws JSONException here.
        return menu.getJSONArray("data").length()
    }

    override fun getItem(position: Int): Any {
        // The item is just the position. Entry data reaches callers only through adapterListener.
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
