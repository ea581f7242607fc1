/*
 * Supplies price cells to a list-style view from a JSON array of templates, one cell per element.
 * getCount sizes the list from the array. getView builds each cell from the element's "text"
 * field, and a tap hands that whole JSON object to the AnyListener. getItem and getItemId return
 * the position itself, not the template.
 */
package com.garranex.manis.mobile.payment.v3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdapterActivitiesConfirmationPrice(

    private val context: Context,
    private val templates: JSONArray,
    private val options: HashMap<String, Any>,
    private val listener: AnyListener

) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A new cell is inflated on every call and convertView is never reused.
        val template = layoutInflater.inflate(R.layout.v3_activities_confirmation_price_column, null, false)
        val framePrice = template.findViewById<FrameLayout>(com.garranex.manis.mobile.payment.arba.R.id.framePrice)
        val tvPrice = template.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvPrice)

        val tpl = templates.getJSONObject(position)

        // If "text" is missing, the exception is printed and swallowed, so the cell is returned
        // with no text and no click handler.
        try {

            tvPrice.text = tpl.getString("text")
            framePrice.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {

                    listener.result(tpl)

                }

            })

        } catch (e: JSONException) { e.printStackTrace() }

        return template

    }

    override fun getItem(item: Int): Any {

        return item

    }

    override fun getCount(): Int {

        return templates.length()

    }

    override fun getItemId(item: Int): Long {

        return item.toLong()

    }

}
