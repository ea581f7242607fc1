/*
 * Opens a dialog where the user picks a price template or types a price, then writes the accepted
 * price into a confirmation row on screen and into the request form. Template taps go through
 * priceListener, which stores the chosen template object as the input's tag. The OK handler
 * compares that tag with the current text to choose between the template value and a typed number.
 * The tvValue view's tag keeps the last accepted raw value, so the next opening can prefill the
 * input.
 */
package com.garranex.manis.mobile.payment.v3.helpers

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.mix.GridViewWrapContent
import com.garranex.manis.mobile.payment.v3.adapter.AdapterActivitiesConfirmationPrice

import java.text.NumberFormat

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SetPrice {
    companion object {
        /**
         * Uses the device's default locale, so grouping and decimal marks follow it; in an English
         * locale 1500.0 formats as 1,500.
         */
        private val numberFormat: NumberFormat = NumberFormat.getNumberInstance()

        fun init(
            context: Context,
            rootView: View,
            parameter: JSONObject,
            request: JSONObject,
            options: HashMap<String, Any>,
            listener: AnyListener
        ) {
            val colors: Array<String> = options["colors"] as Array<String>
            val dialogBuilder = AlertDialog.Builder(context)
            val contentView =
                LayoutInflater.from(context).inflate(R.layout.v3_activities_confirmation_price, null, false)
            val title: TextView = contentView.findViewById(R.id.title)
            val titleDivider: View = contentView.findViewById(R.id.titleDivider)
            val price: EditText = contentView.findViewById(R.id.price)
            val priceTemplates: GridViewWrapContent = contentView.findViewById(R.id.priceTemplates)
            val cancel: TextView = contentView.findViewById(R.id.cancel)
            val ok: TextView = contentView.findViewById(R.id.ok)
            // rootView must be a ConstraintLayout holding llConfirmation with a child tagged
            // price, or the cast or a lookup fails.
            val tvPrice: TextView =
                (rootView as ConstraintLayout)
                    .findViewById<LinearLayout>(com.garranex.manis.mobile.payment.arba.R.id.llConfirmation)
                    .findViewWithTag<ConstraintLayout>("price")
                    .findViewById(R.id.tvValue)
            val templates: JSONArray = parameter.getJSONObject("price").getJSONArray("templates")
            val priceListener = object : AnyListener {
                override fun result(vararg any: Any?) {
                    try {
                        // A template without a value string is caught below and leaves both the
                        // input and its tag unchanged.
                        val thisPrice = any[0] as JSONObject
                        val thisValue = thisPrice.getString("value")
                        price.tag = thisPrice
                        price.setText(thisValue)
                    } catch (e: JSONException) {}
                }
            }
            priceTemplates.adapter = AdapterActivitiesConfirmationPrice(context, templates, options, priceListener)
            // Prefills the input with the raw value accepted last time, not the prefixed text
            // shown in the row.
            if (tvPrice.tag != null) price.setText(tvPrice.tag.toString())
            title.setTextColor(Color.parseColor(colors[2]))
            titleDivider.setBackgroundColor(Color.parseColor(colors[2]))
            dialogBuilder.setView(contentView)
            val dialog = dialogBuilder.create()
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
            cancel.setOnClickListener { dialog.dismiss() }
            ok.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The dialog closes before validation, so text that is not a number closes it
                    // without changing anything.
                    dialog.dismiss()
                    if (price.tag != null) {
                        // The template value wins only while the text still equals it; picking
                        // 2000 and editing it to 2500 falls through to the typed path.
                        if ((price.tag as JSONObject).getString("value") == price.text.toString()) {
                            val thisPrice: JSONObject = price.tag as JSONObject
                            tvPrice.tag = thisPrice.getString("value")
                            tvPrice.text = "${parameter.getJSONObject("price").getString("prefix")}${numberFormat.format(
                                thisPrice.getString("value").toDouble()
                            )}"
                            request.getJSONObject("form").put("price", thisPrice.getString("value"))
                            listener.result()
                            return
                        }
                    }
                    val typedPrice = price.text.toString().toDoubleOrNull() ?: return
                    tvPrice.tag = price.text.toString()
                    tvPrice.text = "${parameter.getJSONObject("price").getString("prefix")}${numberFormat.format(
                        typedPrice
                    )}"
                    // The form gets the text as typed, while the row shows the prefix followed by
                    // the formatted number.
                    request.getJSONObject("form").put("price", price.text.toString())
                    listener.result()
                }
            })
        }
    }
}
