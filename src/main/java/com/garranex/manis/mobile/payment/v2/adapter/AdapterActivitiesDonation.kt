/*
 * Shows a JSON array of donation campaigns as RecyclerView rows, each filled in onBindViewHolder
 * from its item object and from label texts under options.parameter.text.list. Fonts and accent
 * colors come from ActivitiesMaster on every bind. A toggle label expands and collapses each row's
 * information text, and the donate button passes the whole item object to the listener. The
 * constructor reads "parameter" from options eagerly, so that key must exist before the adapter is
 * built.
 */
package com.garranex.manis.mobile.payment.v2.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.NetworkImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v2.ActivitiesMaster
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONArray
import org.json.JSONObject

class AdapterActivitiesDonation(
    val context: Context,
    private val data: JSONArray,
    private val options: JSONObject,
    private val listener: AnyListener,
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val customDrawable = CustomDrawable()
    /**
     * getJSONObject throws a JSONException when "parameter" is missing, so a bad options object
     * fails at construction rather than at the first bind.
     */
    private val parameter = options.getJSONObject("parameter")
    // Base URL prepended to each item's image path; empty when not configured
    private val imageVPN = if(!parameter.getJSONObject("link").isNull("tools") && !parameter.getJSONObject("link").getJSONObject("tools").isNull("imageVPN")) parameter.getJSONObject("link").getJSONObject("tools").getString("imageVPN") else ""

    /**
     * The holder keeps no view references, so every bind and click looks its views up again with
     * findViewById.
     */
    inner class VHDonation(view: View): RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        /**
         * attachToRoot is false because the RecyclerView attaches rows itself; parent is still
         * passed so the row's layout params are applied.
         */
        return VHDonation(LayoutInflater.from(context).inflate(R.layout.v2_activities_donation_row, parent, false))
    }

    override fun getItemCount(): Int {
        // The count follows data.length(), and onBindViewHolder indexes data by position, so the
        // array and the count must stay in step.
        return data.length()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The item object is the receiver, so the bare getString and getDouble calls read item
        // keys and throw if a key is missing.
        with(data.getJSONObject(position)) {
            holder.itemView.apply {
                findViewById<TextView>(R.id.tvDonationTitle).text = getString("title")
                findViewById<TextView>(R.id.tvDonationCollected).text = getString("collected")
                findViewById<TextView>(R.id.tvDonationCollectedFrom).text = options.getJSONObject("parameter").getJSONObject("text").getJSONObject("list").getString("collected_from")
                findViewById<TextView>(R.id.tvDonationTarget).text = getString("target")
                findViewById<TextView>(R.id.tvDonationInformation).text = getString("information")
                // Recycled rows get the open label again on every bind, whatever a previous item
                // left behind.
                findViewById<TextView>(R.id.tvToggleInformation).text = options.getJSONObject("parameter").getJSONObject("text").getJSONObject("list").getString("toggle_information_open")

                // Integer percentage of collected_ over target_, truncated toward zero, e.g. 250 *
                // 100 / 1000 = 25. A target_ of 0 gives a full bar, or an empty one when nothing
                // is collected.
                findViewById<ProgressBar>(R.id.pbDonationProgress).progress = (getDouble("collected_") * 100 / getDouble("target_")).toInt()

                // The "$donate" placeholder is replaced case-sensitively with the item's donate
                // value, e.g. "Give $donate" with donate "50" becomes "Give 50".
                findViewById<TextView>(R.id.tvDonationSum).text = options.getJSONObject("parameter").getJSONObject("text").getJSONObject("list").getString("donate").replace("\$donate", getString("donate"), false)

                findViewById<Button>(R.id.btnDonation).text = options.getJSONObject("parameter").getJSONObject("text").getJSONObject("list").getString("donation")

                findViewById<TextView>(R.id.tvDonationTitle).typeface = ActivitiesMaster.fonts["continuum_second"]
                findViewById<TextView>(R.id.tvDonationInformation).typeface = ActivitiesMaster.fonts["continuum_second"]
                findViewById<TextView>(R.id.tvToggleInformation).typeface = ActivitiesMaster.fonts["continuum_second"]
                findViewById<TextView>(R.id.tvDonationCollected).typeface = ActivitiesMaster.fonts["continuum_second"]
                findViewById<TextView>(R.id.tvDonationCollectedFrom).typeface = ActivitiesMaster.fonts["continuum_second"]
                findViewById<TextView>(R.id.tvDonationTarget).typeface = ActivitiesMaster.fonts["continuum_second"]
                findViewById<TextView>(R.id.tvDonationSum).typeface = ActivitiesMaster.fonts["continuum_second"]
                // Font keys are looked up in the shared map; the button uses a different key from
                // the text views.
                findViewById<Button>(R.id.btnDonation).typeface = ActivitiesMaster.fonts["continuum_third"]

                // color[0] is the accent for the toggle, the progress tint and the button;
                // Color.parseColor throws IllegalArgumentException on an unparseable string.
                findViewById<TextView>(R.id.tvToggleInformation).setTextColor(Color.parseColor(ActivitiesMaster.color[0]))

                // The URL is imageVPN joined directly to the item's image path, and loading goes
                // through the shared image loader from MySingleton.
                findViewById<NetworkImageView>(R.id.nivDonationImage).setImageUrl(imageVPN + getString("image"), MySingleton.getInstance(this@AdapterActivitiesDonation.context).imageLoader)
                findViewById<ProgressBar>(R.id.pbDonationProgress).progressTintList = ColorStateList.valueOf(Color.parseColor(ActivitiesMaster.color[0]))
                // The button background is built from both color[0] and color[1].
                findViewById<Button>(R.id.btnDonation).background = customDrawable.buttonWithRadius(ActivitiesMaster.color[0], ActivitiesMaster.color[1])

                findViewById<TextView>(R.id.tvToggleInformation).setOnClickListener {
                    // The branch depends on the current visibility: GONE shows the text and
                    // switches to the close label, while any other state, INVISIBLE included,
                    // hides it and restores the open label.
                    if(findViewById<TextView>(R.id.tvDonationInformation).visibility == View.GONE) {
                        findViewById<TextView>(R.id.tvToggleInformation).text = options.getJSONObject("parameter").getJSONObject("text").getJSONObject("list").getString("toggle_information_close")
                        findViewById<TextView>(R.id.tvDonationInformation).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.tvToggleInformation).text = options.getJSONObject("parameter").getJSONObject("text").getJSONObject("list").getString("toggle_information_open")
                        findViewById<TextView>(R.id.tvDonationInformation).visibility = View.GONE
                    }
                }

                findViewById<Button>(R.id.btnDonation).setOnClickListener {
                    // this@with is the item object captured at bind time, so the listener receives
                    // the full JSON of the tapped row.
                    listener.result(this@with)
                }
            }
        }
    }
}
