/*
 * Feeds a Spinner from a JSON array, treating index 0 as a prompt row drawn in #505050 while the
 * other rows use #303030. getView inflates a fresh row on each call and formats it by the options
 * type. With number, entries after index 0 are read as doubles and formatted with the
 * default-locale NumberFormat; any other type shows the raw string. isEnabled can switch off the
 * one index named by disabled_list, and BaseAdapter's default getDropDownView calls getView, so
 * the open list looks the same.
 */
package com.garranex.manis.mobile.payment.v2.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v2.ActivitiesMaster

import java.text.NumberFormat

import org.json.JSONArray
import org.json.JSONObject

class AdapterSpinner(val context: Context, val data: JSONArray, val options: JSONObject) : BaseAdapter () {

    /**
     * Uses the default locale: in an English locale 1500000 becomes "1,500,000" and 2.5 stays
     * "2.5".
     */
    private val numberFormat: NumberFormat = NumberFormat.getNumberInstance()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(context).inflate(R.layout.v2_spinner_general, parent, false)

        return when {
            options.getString("type") == "number" -> getViewNumber(view, position)
            else -> getViewGeneral(view, position)
        }
    }

    private fun getViewNumber(view: View, position: Int): View {
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)

        tvTitle.text = when {
            // Index 0 is read as text because it holds the prompt; getDouble also accepts numeric
            // strings but throws on any other value.
            position != 0 -> numberFormat.format(data.getDouble(position))
            else -> data.getString(position)
        }

        tvTitle.typeface = ActivitiesMaster.fonts["continuum_second"]

        when {
            position == 0 -> tvTitle.setTextColor(Color.parseColor("#505050"))
            else -> tvTitle.setTextColor(Color.parseColor("#303030"))
        }

        return view
    }

    private fun getViewGeneral(view: View, position: Int): View {
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)

        tvTitle.text = data.getString(position)
        tvTitle.typeface = ActivitiesMaster.fonts["continuum_second"]

        when {
            position == 0 -> tvTitle.setTextColor(Color.parseColor("#505050"))
            else -> tvTitle.setTextColor(Color.parseColor("#303030"))
        }

        return view
    }

    override fun isEnabled(position: Int): Boolean {
        return when {
            // If disabled_list is missing or null, every row is enabled; otherwise exactly the
            // index it names is disabled, so 0 stops the prompt from being picked.
            options.isNull("disabled_list") -> true
            position != options.getInt("disabled_list") -> true
            else -> false
        }
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getCount(): Int {
        return data.length()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
