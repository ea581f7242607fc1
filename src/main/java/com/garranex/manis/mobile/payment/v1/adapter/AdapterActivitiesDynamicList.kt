/*
 * Turns a JSON response into list rows, choosing a row layout for each item from its "style" field
 * and styling it from fields of the item and of the response. The constructor takes the item array
 * from the response's "data". getView reads an item from filter_products by position, writes that
 * position into the item and hands it to one builder method, which inflates a fresh row and wires
 * its click handlers. Each user action ends by passing the item JSON, sometimes with added fields,
 * to adapterListener.result. The inner ValueFilter replaces filter_products with matching items
 * and triggers a redraw, so getCount and getView follow the filtered array.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import com.android.volley.toolbox.NetworkImageView
import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdapterActivitiesDynamicList : BaseAdapter, Filterable {
    val context: Context
    /**
     * Holds both the items and the settings read at draw time: "colorStriped", "minimal",
     * "msgEmpty", "msgMinimal", "menu" and "filter".
     */
    internal val response: JSONObject
    private val layoutInflater: LayoutInflater
    /**
     * Receives the item JSON when a row is tapped, a deposit is confirmed or a popup menu entry is
     * chosen.
     */
    internal val adapterListener: AdapterListener
    /**
     * Created on the first getFilter call and reused afterwards.
     */
    private var valueFilter: ValueFilter? = null

    /** Each adapter keeps its own lists, so building a new one leaves the lists older ones read. */
    lateinit var source_products: JSONArray
    /**
     * This is the array currently shown, and publishResults swaps it for each filter result;
     * source_products stays the full list that filtering searches.
     */
    lateinit var filter_products: JSONArray

    private var popupMenu: PopupMenu? = null

    /**
     * With org.json, getJSONArray throws JSONException if the response has no "data" array.
     */
    constructor(context: Context, response: JSONObject, adapterListener: AdapterListener) {
        this.context = context
        this.response = response
        this.layoutInflater = LayoutInflater.from(context)
        this.adapterListener = adapterListener
        // Both fields start out pointing at the same array object stored under "data"; filtering
        // only reassigns filter_products and never edits that array.
        source_products = this.response.getJSONArray("data")
        filter_products = this.response.getJSONArray("data")
    }

    override fun getCount(): Int {
        // The count follows the filtered array, so it shrinks or grows after each publishResults.
        return filter_products.length()
    }

    override fun getItem(position: Int): Any {
        // The item is just its position, not the JSON object; the row's data reaches callers
        // through adapterListener instead.
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * convertView is not reused, so every call builds a new row through one of the builder
     * methods.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = null
        try {
            val data = filter_products.getJSONObject(position)
            // The position is written into the item object itself, which the arrays hold by
            // reference. The builders read it back as a string for the row tag and the stripe
            // test, so it reflects the position the item was last drawn at.
            data.put("position", position)
            // Items without "style" and items with an unknown style both fall back to general.
            if (!data.isNull("style")) {
                when (data.getString("style")) {
                    "title" -> {
                        view = title(data)
                    }
                    "pulsa" -> {
                        view = pulsa(data)
                    }
                    "deposit" -> {
                        view = deposit(data)
                    }
                    "downline" -> {
                        view = downline(data)
                    }
                    else -> {
                        view = general(data)
                    }
                }
            } else {
                view = general(data)
            }
        } catch (e: JSONException) {
            Crashlytics.log(android.util.Log.ERROR, AdapterActivitiesDynamicList::class.java.simpleName, e.message)
        }
        return view!!
    }

    private fun title(data: JSONObject): View {
        // Title rows need "title" and "textColor"; "background" is optional, and no click handler
        // is set.
        val view = layoutInflater.inflate(R.layout.activities_dynamic_list_row_title, null, false)
        val frameItem = view.findViewById<View>(R.id.frameItem) as FrameLayout
        val tvTitle = view.findViewById<View>(R.id.tvTitle) as TextView
        frameItem.tag = data.getString("position")
        tvTitle.text = data.getString("title")
        tvTitle.typeface = ActivitiesMaster.fontContinuum[0]
        tvTitle.setTextColor(Color.parseColor(data.getString("textColor")))
        if (!data.isNull("background")) {
            frameItem.setBackgroundColor(Color.parseColor(data.getString("background")))
        }
        return view
    }

    private fun deposit(data: JSONObject): View {
        val view = layoutInflater.inflate(R.layout.activities_dynamic_list_row_deposit, null, false)
        val frameItem = view.findViewById<View>(R.id.frameItem) as FrameLayout
        val nivIcon = view.findViewById<View>(R.id.nivIcon) as NetworkImageView
        val tvTitle = view.findViewById<View>(R.id.tvTitle) as TextView
        val tvSubtitle = view.findViewById<View>(R.id.tvSubtitle) as TextView
        val ivArrow = view.findViewById<View>(R.id.ivArrow) as ImageView
        val ivBack = view.findViewById<View>(R.id.ivBack) as ImageView
        val frameInput = view.findViewById<View>(R.id.frameInput) as FrameLayout
        val nivNominal = view.findViewById<View>(R.id.nivNominal) as NetworkImageView
        val etNominal = view.findViewById<View>(R.id.etNominal) as EditText
        val btnDeposit = view.findViewById<View>(R.id.btnDeposit) as Button
        // An icon value containing "http" is loaded as a URL through the shared image loader. Any
        // other value is looked up by name as a mipmap resource in this package and set as the
        // default image.
        if (data.getString("icon").contains("http")) {
            nivIcon.setImageUrl(data.getString("icon"), MySingleton.getInstance(context)
                    .imageLoader)
            nivNominal.setImageUrl(data.getString("icon"), MySingleton.getInstance(context)
                    .imageLoader)
        } else {
            nivIcon.setDefaultImageResId(context.resources.getIdentifier(data.getString("icon"), "mipmap", context.packageName))
            nivNominal.setDefaultImageResId(context.resources.getIdentifier(data.getString("icon"), "mipmap", context.packageName))
        }
        frameItem.tag = data.getString("position")
        tvTitle.text = data.getString("title")
        tvSubtitle.text = data.getString("subtitle")
        tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
        tvSubtitle.typeface = ActivitiesMaster.fontContinuum[1]
        etNominal.typeface = ActivitiesMaster.fontContinuum[2]
        // Stripes go on even positions. Position 4 gives tag "4", and 4 % 2 == 0, so the row gets
        // colorStriped, or colorDisable with the arrow hidden if it is disabled. Odd rows keep the
        // layout background unless disabled, and their input frame is never recolored.
        if (Integer.parseInt(frameItem.tag.toString()) % 2 == 0) {
            if (data.getBoolean("disable")) {
                frameItem.setBackgroundColor(Color.parseColor(data.getString("colorDisable")))
                frameInput.setBackgroundColor(Color.parseColor(data.getString("colorDisable")))
                ivArrow.visibility = View.GONE
            } else {
                frameItem.setBackgroundColor(Color.parseColor(response.getString("colorStriped")))
                frameInput.setBackgroundColor(Color.parseColor(response.getString("colorStriped")))
            }
        } else {
            if (data.getBoolean("disable")) {
                frameItem.setBackgroundColor(Color.parseColor(data.getString("colorDisable")))
                ivArrow.visibility = View.GONE
            }
        }
        ivBack.setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)

        // Tapping an enabled row swaps it for the amount input. The row slides right by its own
        // width over 300 ms, and as that starts the input is shown and slides in from the left;
        // the row is hidden when its slide ends. If the input is already visible, the swap back
        // happens at once without animation.
        frameItem.setOnClickListener {
            if (!data.getBoolean("disable")) {
                if (frameInput.visibility == View.GONE) {
                    var animation = TranslateAnimation(
                            0f, frameItem.width.toFloat(),
                            0f, 0f)

                    animation.duration = 300
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation) {

                        }

                        override fun onAnimationEnd(animation: Animation) {
                            frameItem.visibility = View.GONE
                        }

                        override fun onAnimationStart(animation: Animation) {
                            frameInput.visibility = View.VISIBLE
                            var animation = TranslateAnimation(
                                    -frameItem.width.toFloat(), 0f,
                                    0f, 0f)

                            animation.duration = 300
                            frameInput.startAnimation(animation)
                        }
                    })

                    frameItem.startAnimation(animation)
                } else {
                    frameItem.visibility = View.VISIBLE
                    frameInput.visibility = View.GONE
                }
            }
        }

        // Back reverses the swap: the input slides left, the row is shown and slides in from the
        // right, and the input is hidden when its slide ends.
        ivBack.setOnClickListener {
            var animation = TranslateAnimation(
                    0f, -frameItem.width.toFloat(),
                    0f, 0f)

            animation.duration = 300
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    frameInput.visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animation) {
                    frameItem.visibility = View.VISIBLE
                    var animation = TranslateAnimation(
                            +frameItem.width.toFloat(), 0f,
                            0f, 0f)

                    animation.duration = 300
                    frameItem.startAnimation(animation)
                }
            })

            frameInput.startAnimation(animation)
        }

        btnDeposit.setOnClickListener {
            // The checks run in order: empty text shows msgEmpty, and an amount below the
            // response's "minimal" shows msgMinimal. With minimal 10000, typing 5000 is refused,
            // while 25000 is stored as "content" = "25000" and the item goes to the listener.
            if (etNominal.text.length == 0) {
                Toast.makeText(context, response.getString("msgEmpty"), Toast.LENGTH_SHORT).show()
            } else {
                if (Integer.parseInt(etNominal.text.toString()) < response.getInt("minimal")) {
                    Toast.makeText(context, response.getString("msgMinimal"), Toast.LENGTH_SHORT).show()
                } else {
                    data.put("content", etNominal.text.toString())
                    adapterListener.result(data)
                }
            }
        }

        return view
    }

    private fun pulsa(data: JSONObject): View {
        val view = layoutInflater.inflate(R.layout.activities_dynamic_list_row_pulsa, null, false)
        val frameItem = view.findViewById<View>(R.id.frameItem) as FrameLayout
        val tvTitle = view.findViewById<View>(R.id.tvTitle) as TextView
        val tvSubtitle = view.findViewById<View>(R.id.tvSubtitle) as TextView
        val tvPrice = view.findViewById<View>(R.id.tvPrice) as TextView

        frameItem.tag = data.getString("position")
        tvTitle.text = data.getString("title")
        tvSubtitle.text = data.getString("subtitle")
        tvPrice.text = data.getString("price")
        // A title of exactly "-" hides the title line, leaving subtitle and price.
        if (data.getString("title") == "-") {
            tvTitle.visibility = View.GONE
        }
        tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
        tvSubtitle.typeface = ActivitiesMaster.fontContinuum[2]
        tvPrice.typeface = ActivitiesMaster.fontContinuum[0]

        // Uses the same even-position striping as the other builders, with no disabled state, and
        // a tap sends the item unchanged.
        if (Integer.parseInt(frameItem.tag.toString()) % 2 == 0) {
            frameItem.setBackgroundColor(Color.parseColor(response.getString("colorStriped")))
        }

        frameItem.setOnClickListener { adapterListener.result(data) }

        return view
    }

    private fun downline(data: JSONObject): View {
        val view = layoutInflater.inflate(R.layout.activities_dynamic_list_row_downline, null, false)
        val frameItem = view.findViewById<View>(R.id.frameItem) as FrameLayout
        val tvBalance = view.findViewById<View>(R.id.tvBalance) as TextView
        val tvNumber = view.findViewById<View>(R.id.tvNumber) as TextView
        val tvName = view.findViewById<View>(R.id.tvName) as TextView
        val ivMore = view.findViewById<View>(R.id.ivMore) as ImageView
        // Each row gets its own popup, filled once here from the response's "menu". Each entry's
        // "id" becomes the item id and its index becomes the item order, which the click handler
        // relies on.
        val popupMenu = PopupMenu(context, ivMore)

        frameItem.tag = data.getString("position")
        tvBalance.text = data.getString("balance")
        tvNumber.text = data.getString("number")
        tvName.text = data.getString("name")
        tvBalance.typeface = ActivitiesMaster.fontContinuum[0]
        tvNumber.typeface = ActivitiesMaster.fontContinuum[1]
        tvName.typeface = ActivitiesMaster.fontContinuum[2]

        if (Integer.parseInt(frameItem.tag.toString()) % 2 == 0) {
            frameItem.setBackgroundColor(Color.parseColor(response.getString("colorStriped")))
        }

        if (!response.isNull("menu")) {
            var menuLength = response.getJSONArray("menu").length()
            for(i in 0..menuLength - 1) {
                val menu: JSONObject = response.getJSONArray("menu").getJSONObject(i)
                popupMenu.menu.add(0, menu.getInt("id"), i, menu.getString("title"))
            }
        }

        // The menu listener is set again on every tap of the more icon, replacing the one set
        // before.
        ivMore.setOnClickListener {
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    // The same item JSON is reused across choices, so an earlier "menuItemId" is
                    // cleared first. Choosing an entry whose id is 0 sends the item with no
                    // "menuItemId".
                    if (!data.isNull("menuItemId")) {
                        data.remove("menuItemId")
                    }
                    if (item.itemId != 0) {
                        data.put("menuItemId", item.itemId)
                        data.put("msisdn", data.getString("msisdn"))
                        // The menu entry is looked up by using the clicked item's order, which was
                        // set to the entry's position in "menu" when the item was added.
                        data.put("target", response.getJSONArray("menu").getJSONObject(item.order).getString("target"))
                    }

                    adapterListener.result(data)
                    return true
                }
            })
        }

        return view
    }

    /**
     * Fallback row for missing or unknown styles, showing title and subtitle with even-position
     * striping; a tap sends the item to the listener.
     */
    private fun general(data: JSONObject): View {
        val view = layoutInflater.inflate(R.layout.activities_dynamic_list_row_general, null, false)
        val frameItem = view.findViewById<View>(R.id.frameItem) as FrameLayout
        val tvTitle = view.findViewById<View>(R.id.tvTitle) as TextView
        val tvSubtitle = view.findViewById<View>(R.id.tvSubtitle) as TextView
        frameItem.tag = data.getString("position")
        tvTitle.text = data.getString("title")
        tvSubtitle.text = data.getString("subtitle")
        tvTitle.typeface = ActivitiesMaster.fontContinuum[0]
        tvSubtitle.typeface = ActivitiesMaster.fontContinuum[2]
        if (Integer.parseInt(frameItem.tag.toString()) % 2 == 0) {
            frameItem.setBackgroundColor(Color.parseColor(response.getString("colorStriped")))
        }
        frameItem.setOnClickListener { adapterListener.result(data) }
        return view
    }

    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ValueFilter()
        }
        return valueFilter!!
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, so only publishResults assigns filter_products.
     */
    inner class ValueFilter : Filter() {

        override fun performFiltering(charSequence: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            // An empty query or the configured skip key shows every item
            if (charSequence!!.length != 0 && response.getJSONObject("filter").getString("key_skip") != charSequence.toString()) {
                // Matching is whole-value and case-insensitive. With keys ["name","number"], the
                // query "abc" keeps an item whose name is "ABC" but not one whose name is "abcd".
                // A key missing from an item reads as an empty string. An item is added once for
                // every key that matches, so it can appear more than once.
                val arrayList = JSONArray()
                for (i in 0..source_products.length() - 1) {
                    val data = source_products.getJSONObject(i)
                    val keys = response.getJSONObject("filter").getJSONArray("keys")
                    for (ii in 0..keys.length() - 1) {
                        val key = keys.getString(ii)
                        val value = data.optString(key)
                        if (value.toLowerCase() == charSequence.toString().toLowerCase()) {
                            arrayList.put(data)
                        }
                    }
                }
                filterResults.values = arrayList
                filterResults.count = arrayList.length()
            } else {
                filterResults.values = source_products
                filterResults.count = source_products.length()
            }
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Replacing filter_products and notifying makes getCount and getView use the new
            // array; positions, and so stripes, are then counted within the filtered list.
            filter_products = results!!.values as JSONArray
            notifyDataSetChanged()
        }
    }
}
