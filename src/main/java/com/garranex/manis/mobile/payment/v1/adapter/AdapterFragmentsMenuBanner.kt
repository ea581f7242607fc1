/*
 * Turns a JSON array of ads into ViewPager pages, each a banner card whose image comes from
 * "bContent". The first image to load sets bannerHeight from its aspect ratio, and every later
 * page reuses that height. Ads whose "bInfo" is not "-" get a tint from "banner_color" inside the
 * "bParameter" JSON string and show that info as HTML. Tapping the image sends "bAction" to an
 * ACTION_VIEW intent when it contains "http".
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v3.network.Image

import org.json.JSONArray
import org.json.JSONObject

class AdapterFragmentsMenuBanner(val context: Context, private val ads: JSONArray) : PagerAdapter() {

    /**
     * Zero means not yet computed. It stays zero while the card width reads 0, so the next image
     * load tries again.
     */
    var bannerHeight = 0
    var layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return ads.length()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Each page is keyed by its own root view, because instantiateItem returns the view it
        // added.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val v = layoutInflater.inflate(R.layout.fragments_menu_banner_item, null)
        val cvImage = v.findViewById<CardView>(R.id.cvImage)
        val ivImage = v.findViewById<ImageView>(R.id.nivImage)
        val tvInformation = v.findViewById<TextView>(R.id.tvInformation)
        val ad = ads.getJSONObject(position)
        // "bParameter" holds a JSON string. Parsing throws JSONException if it is missing or
        // malformed, even on pages that never use it.
        val parameter = JSONObject(ad.getString("bParameter"))

        val mSize = JSONObject()
        mSize.put("isBanner", true)

        val nUrl = ads.getJSONObject(position).getString("bContent")
        // The listener gets the Bitmap as its first argument. When it is null or absent, the card
        // keeps its inflated size.
        Image.load(context, nUrl, mSize).into(ivImage, object: AnyListener {
            override fun result(vararg any: Any?) {
                if(any.isNotEmpty() && any[0] != null) {
                    val bitmap = any[0] as Bitmap
                    val mParams = cvImage.layoutParams as LinearLayout.LayoutParams
                    // Height is fixed once, scaled from the first loaded image to the card width
                    if(bannerHeight == 0) bannerHeight = bitmap.height*cvImage.width/bitmap.width
                    // For example, a 1000x400 bitmap on a 900 px card gives 400*900/1000 = 360 px.
                    // Multiplying first keeps integer precision, and -1 is MATCH_PARENT width.
                    val params = LinearLayout.LayoutParams(-1, bannerHeight)
                    // New LayoutParams start with zero margins, so the inflated margins are copied
                    // over.
                    params.leftMargin = mParams.leftMargin
                    params.rightMargin = mParams.rightMargin
                    params.bottomMargin = mParams.bottomMargin
                    params.topMargin = mParams.topMargin
                    cvImage.layoutParams = params
                }
            }
        })

        // "-" marks an ad with no info text, so it keeps the untinted image and the text view's
        // layout visibility.
        if(ad.getString("bInfo") != "-") {
            // SRC_ATOP tints only non-transparent pixels. parseColor throws
            // IllegalArgumentException on an unrecognised colour string.
            ivImage.setColorFilter(Color.parseColor(parameter.getString("banner_color")), android.graphics.PorterDuff.Mode.SRC_ATOP);
            tvInformation.visibility = View.VISIBLE
            // The flags overload exists from API 24. Older releases only have the single-argument
            // form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) tvInformation.text = Html.fromHtml(ad.getString("bInfo"), Html.FROM_HTML_MODE_COMPACT)
            else tvInformation.text = Html.fromHtml(ad.getString("bInfo"))
        }

        ivImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val url = ads.getJSONObject(position).getString("bAction")
                // Any action without "http" is ignored on tap.
                if(url.contains("http")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(intent)
                }
            }
        })
        container.addView(v)
        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the view that instantiateItem added for this position.
        container.removeView(`object` as View)
    }
}
