/*
 * Shows a bottom-sheet dialog with an information text and an optional image, both read from a
 * JSON object. The text comes from text.dialog and the image URL from image, which Picasso loads
 * with rounded corners. The sheet ignores taps outside it, and the close icon dismisses it. A
 * missing text or dialog entry throws JSONException before anything is shown.
 */
package com.garranex.manis.mobile.payment.v3.dialog

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import org.json.JSONException
import org.json.JSONObject

class DialogInfo {
    companion object {
        @Throws(JSONException::class)
        fun init(context: Context, fonts: HashMap<String, Typeface>, information: JSONObject)
        {
            val dialog = BottomSheetDialog(context)
            val contentView = LayoutInflater.from(context).inflate(R.layout.v3_activities_dynamic_form_dialog_information, null, false)

            val ivClose = contentView.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivClose)
            val ivInformation = contentView.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivInformation)
            val tvInformation = contentView.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvInformation)

            // Each | becomes a line break, so "A|B" shows as two lines.
            var infoContent: String = information.getJSONObject("text").getString("dialog")
                .replace("|", "\n")

            tvInformation.text = infoContent

            // isNull is true for an absent key or a JSON null; either way the image view is set to
            // GONE, so it takes no space in the layout.
            if (!information.isNull("image")) {
                Picasso.get()
                    .load(information.getString("image"))
                    .transform(RoundedCornersTransformation(25,0))
                    .into(ivInformation)
            }
            else {
                ivInformation.visibility = View.GONE
            }

            dialog.setContentView(contentView)
            // The sheet's container is looked up after setContentView has placed the layout in it;
            // making it transparent lets the inflated layout's own background show.
            val parent = dialog.findViewById<View>(R.id.design_bottom_sheet)
            parent?.setBackgroundResource(android.R.color.transparent)
            // Outside taps no longer dismiss the sheet; the close icon below gives the on-screen
            // way out.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            ivClose.setOnClickListener {
                dialog.dismiss()
            }
        }
    }
}
