/*
 * Backs a list view with rows built from a JSON response. getCount reads the length of its "list"
 * array. When the response's "service" is "referral", getView inflates one row per position and
 * fills it from the entry at that index. Tapping a row hands that entry to the listener given at
 * construction.
 */
package com.garranex.manis.mobile.payment.unused

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.MenuListener

import org.json.JSONObject

class AdapterPopupMessageList(
    val context: Context,
    private val responseMessage: JSONObject,
    private val menuListener: MenuListener,
    private val typeFace: Typeface
) : BaseAdapter() {
    /**
     * Created once in init from the given context and reused for every row inflation.
     */
    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    /**
     * Returns the position itself as the item, not the JSON entry; position 3 gives 3.
     */
    override fun getItem(position: Int): Any {
        return position as Any
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = null
        // Only the "referral" service produces a row, and the response is checked again on every
        // call.
        if (this.responseMessage.getString("service") == "referral") {
            view = referral(position)
        }
        return view!!
    }

    private fun referral(position: Int): View {
        // A fresh row is inflated on each call with no parent, so convertView is never reused.
        val view = inflater.inflate(R.layout.activities_referral_row, null)
        val frameItem = view.findViewById(R.id.frameItem) as FrameLayout
        val tvLink = view.findViewById(R.id.tvLink) as TextView
        val tvFormat = view.findViewById(R.id.tvFormat) as TextView
        val ivCopy = view.findViewById(R.id.ivCopy) as ImageView

        val data = responseMessage.getJSONArray("list").getJSONObject(position)
        tvLink.text = data.getString("link")
        tvFormat.text = data.getString("format")
        tvLink.setTypeface(typeFace)
        tvFormat.setTypeface(typeFace)
        ivCopy.setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)

        frameItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The entry captured for this row is passed whole, so the listener gets that row's
                // link and format together.
                menuListener.continueExec(data)
            }
        })

        return view
    }

    override fun getCount(): Int {
        return responseMessage.getJSONArray("list").length()
    }

}
