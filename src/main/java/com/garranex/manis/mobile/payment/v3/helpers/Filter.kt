/*
 * Shows a bottom sheet that lists filter choices taken from a server result and hands the picked
 * entry back to a caller. The companion holds the context, form parameters, colors and fonts,
 * which init sets once and show reads, so init must run first or the lateinit fields throw. show
 * copies the result's filter list and drops its first entry. It fills a RecyclerView through the
 * adapter and waits for the adapter's callback, which closes the sheet and forwards the choice.
 */
package com.garranex.manis.mobile.payment.v3.helpers

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v3.adapter.AdapterHelpersFilter

import org.json.JSONArray
import org.json.JSONObject

class Filter {
    companion object {
        lateinit var context: Context
        lateinit var parameter: JSONObject
        lateinit var colors: Array<String>
        lateinit var fonts: HashMap<String, Typeface>

        /**
         * Returns the companion so a caller can chain init(...).show(...); the casts fail if a key
         * is missing or holds another type.
         */
        fun init(ctx: Context, options: HashMap<String, Any>): Companion {
            context = ctx
            parameter = options["parameter"] as JSONObject
            colors = options["colors"] as Array<String>
            fonts = options["fonts"] as HashMap<String, Typeface>
            return this
        }

        fun show(result: JSONObject, listener: AnyListener) {
            val dialog = BottomSheetDialog(context)
            val contentView =
                LayoutInflater.from(context).inflate(R.layout.v3_helpers_filter, null, false)
            val titleBg: ConstraintLayout = contentView.findViewById(R.id.titleBg)
            val title: TextView = contentView.findViewById(R.id.title)
            val titleDivider: View = contentView.findViewById(R.id.divider)
            val close: ImageView = contentView.findViewById(R.id.close)
            val list: RecyclerView = contentView.findViewById(R.id.list)
            val options: HashMap<String, Any> = hashMapOf("fonts" to fonts)
            // The list is rebuilt from its text so that remove(0) below changes only this copy and
            // not the caller's result.
            val filter: JSONArray =
                JSONArray(result.getJSONObject("options").getJSONObject("filter").getJSONArray("list").toString())
            filter.remove(0)
            val filterTitle: String =
                parameter.getJSONObject("form").getJSONObject("filter").getString("title")
            // The count is taken after the first entry is dropped, so a list of 4 entries gives a
            // title with $count replaced by 3.
            title.text = filterTitle.replace("\$count", "${filter.length()}")
            list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            list.adapter = AdapterHelpersFilter(
                context,
                filter,
                options,
                object : AnyListener {
                    // Only the first value the adapter passes is forwarded, and only after the
                    // sheet has closed.
                    override fun result(vararg any: Any?) {
                        dialog.dismiss()
                        listener.result(any[0])
                    }
                }
            )
            titleBg.setBackgroundColor(Color.parseColor(colors[0]))
            // The sheet's design_bottom_sheet frame is looked up after setContentView, then made
            // transparent so that it shows no background colour of its own.
            dialog.setContentView(contentView)
            (dialog.window!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)).setBackgroundColor(
                Color.TRANSPARENT
            )
            dialog.show()
            close.setOnClickListener { dialog.dismiss() }
        }
    }
}
