/*
 * Shows a list of image cards from a JSONArray, where each object gives an image "url" and an
 * optional "title". Binding starts an image load, and its callback resizes the ImageView to match
 * the bitmap's proportions. The title decides whether text is shown and whether tapping the image
 * reports the item to adapterListener.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v3.network.Image

import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSONArray is read on every bind and count, and each element must be a JSONObject or
 * getJSONObject throws.
 */
class AdapterActivitiesUmroh(val context: Context,val data: JSONArray,val adapterListener: AdapterListener) : RecyclerView.Adapter<AdapterActivitiesUmroh.HolderItem>() {
    inner class HolderItem(view: View) : RecyclerView.ViewHolder(view) {
        val ivImage      = view.findViewById<ImageView>(R.id.ivImage)
        val tvTitle      = view.findViewById<TextView>(R.id.tvTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderItem {
        val v = LayoutInflater.from(context).inflate(R.layout.activities_umroh_item,parent,false)
        return HolderItem(v)
    }

    override fun getItemCount(): Int = data.length()

    override fun onBindViewHolder(holder: HolderItem, position: Int) {
        val item = data.getJSONObject(position)
        // This options object is passed to Image.load with isBanner set, and it is rebuilt on
        // every bind.
        val banner = JSONObject().apply {
            put("isBanner",true)
        }
        Image.load(context, item.getString("url"), banner).into(holder.ivImage, object : AnyListener {
            override fun result(vararg any: Any?) {
                // If the callback has no arguments or a null first value, the current layout is
                // left as it is.
                if (any.isNotEmpty() && any[0] != null) {
                    val img = any[0] as Bitmap
                    // The old margins are copied onto the new params so that only the size
                    // changes, and this cast needs the parent to be a FrameLayout. For example, an
                    // 800x400 bitmap in a 1080-px-wide view gets a height of 400*1080/800 = 540.
                    val paramImg = holder.ivImage.layoutParams as FrameLayout.LayoutParams
                    // Full width, height scaled to keep the bitmap's aspect ratio
                    val param = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ((img.height * holder.ivImage.width) / img.width)
                    )
                    param.leftMargin    = paramImg.leftMargin
                    param.rightMargin   = paramImg.rightMargin
                    param.bottomMargin  = paramImg.bottomMargin
                    param.topMargin     = paramImg.topMargin
                    holder.ivImage.layoutParams = param
                }
            }
        })

        // isNull is true both for a missing key and for a JSON null.
        if (item.isNull("title")) holder.tvTitle.visibility = View.GONE
        else {
            holder.tvTitle.visibility = View.VISIBLE
            holder.tvTitle.text = item.getString("title")
        }
        // Rows with no title stay unclickable, because the whole item object is forwarded only
        // while the title is visible.
        holder.ivImage.setOnClickListener {
            if (holder.tvTitle.visibility == View.VISIBLE) adapterListener.result(item)
        }
    }
}
