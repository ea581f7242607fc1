/*
 * Shows notifications held in a JSONArray as a RecyclerView list with two row layouts, message and
 * promotion, and filters that list by typed search text. Rows read from the static
 * notifications_filter array, which publishResults replaces after a search, while searches always
 * scan notifications_source. User actions are not applied to the data here. Instead the bound
 * JSONObject gets an "index" and an "action" ("message", "delete" or "read") and is passed to
 * AdapterListener.result. The isRead map, keyed by message_id, records taps and overrides the JSON
 * "read" flag when rows are colored.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.NetworkImageView
import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.volley.MySingleton

import java.util.Calendar
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdapterFragmentsNotifications(
    val context: ActivitiesHome,
    private val notifications: JSONArray,
    private val adapterListener: AdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    Filterable {

    /**
     * Set to true when a row is tapped, and never cleared here. A non-null entry makes
     * colorListItem return white whatever the JSON "read" field says, so the row stays read when
     * it is rebound.
     */
    private val isRead: HashMap<String, Boolean> = hashMapOf()
    private val isDelete: HashMap<String, Boolean> = hashMapOf()

    /**
     * One Calendar is reused by every bind on the main thread; performFiltering runs on a worker
     * thread and uses its own Calendar.
     */
    private val calendar = Calendar.getInstance()

    /**
     * These fields are static, so every adapter instance and any other class share them. Each new
     * adapter's init block points both at its own array, so the adapter built last decides what
     * every instance shows and searches.
     */
    companion object {
        lateinit var notifications_filter: JSONArray
        lateinit var notifications_source: JSONArray
    }

    /**
     * Both start as the same array. Only publishResults later points notifications_filter at
     * another array; notifications_source is not reassigned here.
     */
    init {
        notifications_filter = notifications
        notifications_source = notifications
    }

    /**
     * Returns 0 only when "type" is exactly "message" and 1 for any other value.
     * onCreateViewHolder then inflates the message row for 0 and the promotion row for every other
     * value.
     */
    override fun getItemViewType(i: Int): Int {
        return if (notifications_filter.getJSONObject(i).getString("type") != "message") {
            1//promotion
        } else {
            0//msg
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        // The view type comes from getItemViewType, so the holder class matches the layout that
        // the bind methods later look up by id.
        return when (viewType) {
            0 -> {
                view = LayoutInflater.from(context)
                    .inflate(R.layout.fragments_notifications_row_message, parent, false)
                HolderMessage(view)
            }
            else -> {
                view = LayoutInflater.from(context)
                    .inflate(R.layout.fragments_notifications_row_promotion, parent, false)
                HolderPromotion(view)
            }
        }
    }

    /**
     * Counts the current filtered array, not the source array, so after a search the list shrinks
     * to the matches.
     */
    override fun getItemCount(): Int {
        return notifications_filter.length()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // Dispatches on the raw "type" string and binds only the exact values "promotion" and
        // "message".
        when (val viewType: String = notifications_filter.getJSONObject(i).getString("type")) {
            "promotion" -> {
                onBindViewHolderPromotion(holder, i)
            }
            "message" -> {
                onBindViewHolderMessage(holder, i)
            }
        }
    }

    /**
     * Chooses a row background. With no tap recorded (isRead null), "read" equal to "1" gives
     * white. Any other "read" value gives the notification's "color", parsed as a hex string, or
     * #FFFCF4 when "color" is JSON null. A recorded tap gives white. For example, read "0" with
     * color "#E3F2FD" gives that blue until the row is tapped, then white.
     */
    private fun colorListItem(isRead: Boolean?, notification: JSONObject): Int {
        return when {
            isRead == null && notification.getString("read") == "1" -> {
                Color.WHITE
            }
            isRead == null && notification.getString("read") != "1" -> {
                when {
                    notification.isNull("color") -> {
                        Color.parseColor("#FFFCF4")
                    }
                    else -> {
                        Color.parseColor(notification.getString("color"))
                    }
                }
            }
            else -> {
                Color.WHITE
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun onBindViewHolderMessage(holder: RecyclerView.ViewHolder, i: Int) {
        try {

            val notification = notifications_filter.getJSONObject(i)

            // "time" is stored as a string of epoch milliseconds. It is parsed into the shared
            // calendar so that DateFormat can render it.
            calendar.timeInMillis = notification.getString("time").toLong()

            val date = DateFormat.format("dd MMMM yy hh:mm", calendar.time)

            // Null means this message_id has not been tapped since the adapter was created.
            val isMessageRead = isRead[notification.getString("message_id")]

            val colorListItem = colorListItem(
                isMessageRead,
                notification
            )

            holder.itemView.findViewById<LinearLayout>(R.id.linearMsg)
                .setBackgroundColor(colorListItem)

            // Holders are recycled. A row collapsed by a long press (GONE with zero height) would
            // leave a blank gap when reused for another notification, so its full size and
            // visibility are restored first.
            if (holder.itemView.findViewById<LinearLayout>(R.id.linearMsg).visibility == View.GONE) {
                holder.itemView.findViewById<LinearLayout>(R.id.linearMsg).layoutParams =
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                holder.itemView.findViewById<LinearLayout>(R.id.linearMsg).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.ivMsgClose).visibility = View.VISIBLE
            }

            holder.itemView.findViewById<NetworkImageView>(R.id.nivMsgImage).setImageUrl(
                notification.getString("image"),
                MySingleton.getInstance(context).imageLoader
            )

            (holder.itemView.findViewById<TextView>(R.id.tvMsgTitle)).text =
                notification.getString("title")
            (holder.itemView.findViewById<TextView>(R.id.tvMsgSubtitle)).text =
                notification.getString("description")
            (holder.itemView.findViewById<TextView>(R.id.tvMsgInformation)).text =
                notification.getString("message")
            (holder.itemView.findViewById<TextView>(R.id.tvMsgTime)).text = date.toString()

            // Tints the copy icon dark gray with SRC_ATOP, which keeps the icon's shape and
            // replaces its colors.
            holder.itemView.findViewById<ImageView>(R.id.ivMsgCopy).setColorFilter(
                Color.parseColor("#303030"),
                PorterDuff.Mode.SRC_ATOP
            )

            // Unread rows are shown in bold. The choice uses the color just computed, so a
            // notification whose "color" is exactly white is also shown in regular weight.
            when (colorListItem) {
                Color.WHITE -> {

                    (holder.itemView.findViewById<TextView>(R.id.tvMsgTitle)).typeface =
                        context.getFont()[2]

                    (holder.itemView.findViewById<TextView>(R.id.tvMsgSubtitle)).typeface =
                        context.getFont()[2]

                    (holder.itemView.findViewById<TextView>(R.id.tvMsgInformation)).typeface =
                        context.getFont()[2]

                    (holder.itemView.findViewById<TextView>(R.id.tvMsgTime)).typeface =
                        context.getFont()[2]

                }
                else -> {

                    (holder.itemView.findViewById<TextView>(R.id.tvMsgTitle)).setTypeface(
                        context.getFont()[2],
                        Typeface.BOLD
                    )

                    (holder.itemView.findViewById<TextView>(R.id.tvMsgSubtitle)).setTypeface(
                        context.getFont()[2],
                        Typeface.BOLD
                    )

                    (holder.itemView.findViewById<TextView>(R.id.tvMsgInformation)).setTypeface(
                        context.getFont()[2],
                        Typeface.BOLD
                    )

                    (holder.itemView.findViewById<TextView>(R.id.tvMsgTime)).setTypeface(
                        context.getFont()[2],
                        Typeface.BOLD
                    )

                }
            }

            // The index is a position in notifications_filter, not in the source array. The
            // notification is the same JSONObject that the array holds, so "index" and "action"
            // persist in the array after this bind.
            notification.put("index", i)

            // Each bind sets new listeners on the reused views, replacing those that captured the
            // notification previously shown there.
            holder.itemView.findViewById<ImageView>(R.id.ivMsgClose)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        notification.put("action", "message")
                        adapterListener.result(notification)
                    }
                })

            holder.itemView.findViewById<ImageView>(R.id.ivMsgClose)
                .setOnLongClickListener(object : View.OnLongClickListener {
                    // Hides the row immediately by making it GONE with height 0, then reports
                    // "delete". Removing the item from the data is left to the listener.
                    override fun onLongClick(v: View?): Boolean {

                        val params = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        params.height = 0

                        holder.itemView.findViewById<ImageView>(R.id.ivMsgClose).visibility =
                            View.GONE

                        holder.itemView.findViewById<LinearLayout>(R.id.linearMsg).visibility =
                            View.GONE

                        holder.itemView.findViewById<LinearLayout>(R.id.linearMsg)
                            .layoutParams = params

                        notification.put("action", "delete")

                        adapterListener.result(notification)

                        return true

                    }
                })

            holder.itemView.findViewById<ImageView>(R.id.ivMsgCopy)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {

                        // Copies only the "message" text, read when the icon is clicked.
                        ActivitiesMaster.copyToClipboard(
                            context,
                            notification.getString("message")
                        )

                    }
                })

            holder.itemView.findViewById<TextView>(R.id.tvMsgInformation)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // Recording the tap here makes later binds of this message_id white and
                        // regular weight through colorListItem and the when block above. The
                        // current row is restyled directly, with no adapter refresh.
                        isRead[notification.getString("message_id")] = true

                        holder.itemView.findViewById<LinearLayout>(R.id.linearMsg)
                            .setBackgroundColor(Color.WHITE)

                        (holder.itemView.findViewById<TextView>(R.id.tvMsgTitle)).typeface =
                            context.getFont()[2]

                        (holder.itemView.findViewById<TextView>(R.id.tvMsgSubtitle)).typeface =
                            context.getFont()[2]

                        (holder.itemView.findViewById<TextView>(R.id.tvMsgInformation)).typeface =
                            context.getFont()[2]

                        (holder.itemView.findViewById<TextView>(R.id.tvMsgTime)).typeface =
                            context.getFont()[2]

                        notification.put("action", "read")

                        adapterListener.result(notification)
                    }
                })

        } catch (e: JSONException) {
            Crashlytics.logException(e)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun onBindViewHolderPromotion(holder: RecyclerView.ViewHolder, i: Int) {
        try {

            val notification = notifications_filter.getJSONObject(i)

            // Same epoch-millisecond string as in message rows, formatted with the same pattern.
            calendar.timeInMillis = notification.getString("time").toLong()

            val date = DateFormat.format("dd MMMM yy hh:mm", calendar.time)

            val isPromotionRead = isRead[notification.getString("message_id")]

            // Restores a row that a long press on a recycled holder collapsed, as in the message
            // bind.
            if (holder.itemView.findViewById<LinearLayout>(R.id.linearPromotion).visibility == View.GONE) {
                holder.itemView.findViewById<LinearLayout>(R.id.linearPromotion).layoutParams =
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                holder.itemView.findViewById<LinearLayout>(R.id.linearPromotion).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.ivPromotionClose).visibility =
                    View.VISIBLE
            }

            // colorListItem is evaluated twice with the same inputs, so the row and the close icon
            // always get the same color.
            holder.itemView.findViewById<LinearLayout>(R.id.linearPromotion)
                .setBackgroundColor(
                    colorListItem(
                        isPromotionRead,
                        notification
                    )
                )

            holder.itemView.findViewById<ImageView>(R.id.ivPromotionClose)
                .setBackgroundColor(
                    colorListItem(
                        isPromotionRead,
                        notification
                    )
                )

            holder.itemView.findViewById<NetworkImageView>(R.id.nivPromotionImage).setImageUrl(
                notification.getString("image"),
                MySingleton.getInstance(context).imageLoader
            )

            (holder.itemView.findViewById<TextView>(R.id.tvPromotionTitle)).text =
                notification.getString("title")
            (holder.itemView.findViewById<TextView>(R.id.tvPromotionSubtitle)).text =
                notification.getString("description")
            (holder.itemView.findViewById<TextView>(R.id.tvPromotionInformation)).text =
                notification.getString("message")
            (holder.itemView.findViewById<TextView>(R.id.tvPromotionTime)).text = date.toString()

            (holder.itemView.findViewById<TextView>(R.id.tvPromotionTitle)).typeface =
                context.getFont()[2]

            (holder.itemView.findViewById<TextView>(R.id.tvPromotionSubtitle)).typeface =
                context.getFont()[2]

            (holder.itemView.findViewById<TextView>(R.id.tvPromotionInformation)).typeface =
                context.getFont()[2]

            (holder.itemView.findViewById<TextView>(R.id.tvPromotionTime)).typeface =
                context.getFont()[2]

            // A position in the filtered array, written into the shared JSONObject for the
            // listener to use.
            notification.put("index", i)

            holder.itemView.findViewById<ImageView>(R.id.ivPromotionClose)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        notification.put("action", "message")
                        adapterListener.result(notification)
                    }
                })

            holder.itemView.findViewById<ImageView>(R.id.ivPromotionClose)
                .setOnLongClickListener(object : View.OnLongClickListener {
                    // Collapses the row at once and reports "delete", as in message rows.
                    override fun onLongClick(v: View?): Boolean {

                        val params = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        params.height = 0

                        holder.itemView.findViewById<ImageView>(R.id.ivPromotionClose).visibility =
                            View.GONE

                        holder.itemView.findViewById<LinearLayout>(R.id.linearPromotion).visibility =
                            View.GONE

                        holder.itemView.findViewById<LinearLayout>(R.id.linearPromotion)
                            .layoutParams = params

                        notification.put("action", "delete")

                        adapterListener.result(notification)

                        return true

                    }
                })

            holder.itemView.findViewById<LinearLayout>(R.id.linearPromotion)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // Marks the promotion read before reporting, so a rebind triggered by the
                        // listener already sees white.
                        isRead[notification.getString("message_id")] = true

                        holder.itemView.findViewById<LinearLayout>(R.id.linearPromotion)
                            .setBackgroundColor(Color.WHITE)

                        holder.itemView.findViewById<ImageView>(R.id.ivPromotionClose)
                            .setBackgroundColor(Color.WHITE)

                        // The listener is called before any link is opened, so "read" is reported
                        // even when no activity starts.
                        notification.put("action", "read")

                        adapterListener.result(notification)

                        val url = notification.getString("link")

                        // A link is opened only if it contains "http" anywhere in the text. A link
                        // without that text is ignored after being marked read.
                        when {
                            url.contains("http") -> {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(notification.getString("link"))
                                    )
                                )
                            }
                        }

                    }
                })

        } catch (e: JSONException) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Created on the first getFilter call and kept for the adapter's lifetime.
     */
    private var valueFilter: ValueFilter? = null

    /**
     * Always returns the same ValueFilter, so every search goes through one Filter instance.
     */
    override fun getFilter(): Filter {
        val filter: Filter
        if (valueFilter == null) {
            valueFilter = ValueFilter()
            filter = valueFilter as Filter
        } else {
            filter = valueFilter as Filter
        }
        return filter
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the main thread. Only
     * publishResults changes what the adapter shows.
     */
    inner class ValueFilter : Filter() {

        @SuppressLint("SetTextI18n")
        override fun performFiltering(constraint: CharSequence?): FilterResults {

            val filterResults: FilterResults = FilterResults()

            // An empty query resets to this adapter's constructor array. The count is taken from
            // notifications_source, which is the same array unless another adapter instance has
            // replaced it.
            if (constraint!!.toString().isEmpty()) {
                filterResults.values = notifications
                filterResults.count = notifications_source.length()
            } else {

                // Matches are collected in a new array that holds the same JSONObject instances,
                // so changes made through rows in a search result also change the source entries.
                val notifications_search = JSONArray()

                val filterCalendar = Calendar.getInstance()

                for (i in 0 until notifications_source.length()) {

                    val notification = notifications_source.getJSONObject(i)

                    filterCalendar.timeInMillis = notification.getString("time").toLong()

                    val date = DateFormat.format("dd MMMM yy hh:mm", filterCalendar.time)

                    // Builds the text for an unprefixed search. It includes the image and link
                    // strings and the formatted date, so a query can match those too.
                    val string: String = notification.getString("image") + " - " +
                            notification.getString("title") + " - " +
                            notification.getString("description") + " - " +
                            notification.getString("message") + " - " +
                            date + " - " +
                            notification.getString("link")

                    // a prefixed search that finds nothing falls back to searching the whole text
                    when {
                        // The branches are tried in order and the first true one adds the
                        // notification, so each notification is added at most once. For example,
                        // "title:sale" checks "sale" against "title", ignoring case. A blank term
                        // such as "title:" matches every title.
                        constraint.toString().length >= 6 && constraint.toString()
                            .substring(0, 6) == "title:" && notification.getString("title").contains(
                                constraint.toString().substring(6, constraint.toString().length),
                                true
                            ) -> {
                            notifications_search.put(notification)
                        }
                        // The "group:" prefix searches the "description" field. The term starts
                        // after the six-character prefix.
                        constraint.toString().length >= 6 && constraint.toString()
                            .substring(0, 6) == "group:" && notification.getString("description").contains(
                                constraint.toString()
                                    .substring(6, constraint.toString().length),
                                true
                            ) -> {
                            notifications_search.put(notification)
                        }
                        // "message:" is eight characters long, so the term starts at index 8.
                        constraint.toString().length >= 8 && constraint.toString()
                            .substring(0, 8) == "message:" && notification.getString("message").contains(
                                constraint.toString()
                                    .substring(8, constraint.toString().length),
                                true
                            ) -> {
                            notifications_search.put(notification)
                        }
                        // Matches against the same "dd MMMM yy hh:mm" text shown in rows. For
                        // example, "date:12" matches any date text containing "12", such as the
                        // day, the year or the hour.
                        constraint.toString().length >= 5 && constraint.toString()
                            .substring(0, 5) == "date:" && date.contains(
                                constraint.toString()
                                    .substring(5, constraint.toString().length),
                                true
                            ) -> {
                            notifications_search.put(notification)
                        }
                        // Matches the whole query, including any prefix, ignoring case, anywhere
                        // in the combined text.
                        string.contains(
                            constraint.toString(),
                            true
                        ) -> {
                            notifications_search.put(notification)
                        }
                    }

                }

                filterResults.values = notifications_search
                filterResults.count = notifications_search.length()

            }

            return filterResults
        }

        override fun publishResults(
            constraint: CharSequence?,
            results: FilterResults?
        ) {
            // Positions passed to listeners afterwards refer to this filtered array.
            notifications_filter = results!!.values as JSONArray
            // The array is replaced as a whole, so the entire list is refreshed rather than
            // individual items.
            notifyDataSetChanged()
        }

    }

    /**
     * Looks up the message row's views once, when the holder is created. Each id must exist in
     * fragments_notifications_row_message with the declared type, or construction fails.
     */
    inner class HolderMessage(view: View) : RecyclerView.ViewHolder(view) {
        val frameMsg: FrameLayout = view.findViewById(R.id.frameMsg)
        val ivMsgClose: ImageView = view.findViewById(R.id.ivMsgClose)
        val linearMsg: LinearLayout = view.findViewById(R.id.linearMsg)
        val nivMsgImage: NetworkImageView = view.findViewById(R.id.nivMsgImage)
        val tvMsgTitle: TextView = view.findViewById(R.id.tvMsgTitle)
        val tvMsgSubtitle: TextView = view.findViewById(R.id.tvMsgSubtitle)
        val ivMsgCopy: ImageView = view.findViewById(R.id.ivMsgCopy)
        val tvMsgInformation: TextView = view.findViewById(R.id.tvMsgInformation)
        val tvMsgTime: TextView = view.findViewById(R.id.tvMsgTime)
    }

    /**
     * Looks up the promotion row's views in fragments_notifications_row_promotion. The ids match
     * those that onBindViewHolderPromotion looks up again by findViewById.
     */
    inner class HolderPromotion(view: View) : RecyclerView.ViewHolder(view) {
        val ivPromotionClose: ImageView = view.findViewById(R.id.ivPromotionClose)
        val linearPromotion: LinearLayout = view.findViewById(R.id.linearPromotion)
        val nivPromotionImage: NetworkImageView = view.findViewById(R.id.nivPromotionImage)
        val tvPromotionTitle: TextView = view.findViewById(R.id.tvPromotionTitle)
        val tvPromotionSubtitle: TextView = view.findViewById(R.id.tvPromotionSubtitle)
        val tvPromotionInformation: TextView = view.findViewById(R.id.tvPromotionInformation)
        val tvPromotionTime: TextView = view.findViewById(R.id.tvPromotionTime)
    }

}
