/*
 * Builds one labelled text-entry row for a JSON-described dynamic form and adds it to the
 * container. It also keeps the host ActivitiesDynamicForm's mapFormInput entry under the field's
 * name equal to what is typed. init reads label, hint, inputType, value, menu, name and weight
 * from form, and layout and animation flags from options. A TextWatcher keeps the map and the
 * clear icon current. The optional menu icon opens a popup whose choices put options into
 * adf.parameter before calling into the activity.
 */
package com.garranex.manis.mobile.payment.v3.form

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v2.helpers.Constants
import com.garranex.manis.mobile.payment.v3.ActivitiesMaster
import com.garranex.manis.mobile.payment.v3.ActivitiesDynamicForm
import com.garranex.manis.mobile.payment.v3.dialog.DialogList
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.helpers.History

import org.json.JSONObject

class FormInput {
    companion object {

        private val className: String = this.javaClass.simpleName

        /**
         * Throws ClassCastException unless context is an ActivitiesDynamicForm, and JSONException
         * if label, hint, inputType or name is missing; params[0] must be the font map, and
         * params[1] is read only outside container mode.
         */
        fun init(context: Context, container: ViewGroup, form: JSONObject, options: JSONObject, vararg params: Any) : Unit {
            //region --== CONNECT ==--
            val adf = context as ActivitiesDynamicForm
            //endregion

            //region --== INIT ==--
            val view = LayoutInflater.from(context).inflate(R.layout.v2_activities_dynamic_form_input, null, false)
            val background = view.findViewById<LinearLayout>(R.id.backgroundInput)
            val clInput = view.findViewById<ConstraintLayout>(R.id.clInput)
            val label = view.findViewById<TextView>(R.id.tvInputLabel)
            val etInput = view.findViewById<EditText>(R.id.etInput)
            val ivClear = view.findViewById<ImageView>(R.id.ivClear)
            val ivMenu = view.findViewById<ImageView>(R.id.ivMenu)
            //endregion

            //region --== SET ==--
            val fonts = params[0] as HashMap<String, Typeface>

            // isNull is true for an absent key as well as JSON null, so the icon shows only when
            // menu is present and true.
            ivMenu.visibility = if (!form.isNull("menu") && form.getBoolean("menu")) View.VISIBLE else View.GONE

            label.text = form.getString("label")
            etInput.hint = form.getString("hint")

            // Any other name, or a differently cased one, falls back to plain text; numberPassword
            // gives a numeric keypad with masked digits.
            val inputType = when (form.getString("inputType")) {
                "textPassword" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                "number" -> InputType.TYPE_CLASS_NUMBER
                "numberPassword" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                "phone" -> InputType.TYPE_CLASS_PHONE
                else -> InputType.TYPE_CLASS_TEXT
            }

            etInput.inputType = inputType

            // The watcher is attached later, so this setText does not reach it; the map is written
            // here directly or an untouched prefilled field would be missing from mapFormInput.
            if (!form.isNull("value")) {
                etInput.setText(form.getString("value"))
                adf.mapFormInput[form.getString("name")] = form.getString("value")
            }

            // Expects #RRGGBB and prefixes alpha 0x50 (about 31 percent), e.g. #336699 becomes
            // #50336699; an eight-digit colour would give ten digits and parseColor throws.
            background.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]!!.replace(
                "#", "#50")))
            ivClear.setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)
            // A missing font key yields null, which leaves the default typeface.
            label.typeface = fonts["continuum_first"]
            etInput.typeface = fonts["continuum_second"]

            //region --== SETTING EVENT LISTENER ==--
            etInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) = Unit

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int,
                                               p3: Int) = Unit

                // Runs for every edit after attachment, including the clear button's setText,
                // storing the text under the field's name; the clear icon appears on non-empty
                // text and hides when it empties.
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    adf.mapFormInput[form.getString("name")] = p0.toString()

                    //region --== SET IVCLEAR ==--
                    if (ivClear.visibility == View.GONE && p0.toString().isNotEmpty()) ivClear.visibility =
                        View.VISIBLE
                    else if (ivClear.visibility == View.VISIBLE && p0.toString().isEmpty()) ivClear.visibility = View.GONE
                    //endregion
                }
            })

            etInput.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) Log.d(className, "${etInput.width}")
            }

            // Goes through the TextWatcher, which stores an empty string and hides this icon.
            ivClear.setOnClickListener {
                etInput.setText("")
            }

            ivMenu.setOnClickListener {
                // A fresh menu is built on each tap, anchored to the icon, with Contacts then
                // History.
                val popupMenu = PopupMenu(context, ivMenu)
                val menu = popupMenu.menu
                menu.add(0, Constants.PopupMenu_Contacts, 0, context.getString(R.string.PopupMenu_Contacts))
                menu.add(0, Constants.PopupMenu_History, 1, context.getString(R.string.PopupMenu_History))
                popupMenu.show()

                // Each handled choice first puts this field's options into adf.parameter as
                // formOptions, before the activity method runs.
                popupMenu.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        Constants.PopupMenu_Contacts -> {
                            adf.parameter.put("formOptions", options)
                            adf.popupMenuContacts()
                        }
                        Constants.PopupMenu_History -> {
                            adf.parameter.put("formOptions", options)

                            //region --== SHOW ==--
                            val array = History.get(context, adf.parameter.getString("id"))
                            // History is looked up by adf.parameter's id, which must exist or
                            // getString throws; the picked item's text comes from the key named by
                            // keys.content and goes to setFormContent.
                            val historyOptions = History.getOptions(context)
                            DialogList.show(context, array, historyOptions, fonts, object : AnyListener {
                                override fun result(vararg any: Any?) {
                                    if (any.isNotEmpty()) {
                                        val item = any[0] as JSONObject
                                        adf.setFormContent(item.getString(historyOptions.getJSONObject("keys").getString("content")))
                                    }

                                    return Unit
                                }
                            })
                            //endregion
                        }
                        Constants.PopupMenu_Scan -> {
                            adf.parameter.put("formOptions", options)
                            adf.popupMenuScanner()
                        }
                        Constants.PopupMenu_Voice -> {
                            adf.parameter.put("formOptions", options)
                            adf.popupMenuVoice()
                        }
                    }
                    // Every click is reported as handled, whatever its id.
                    true
                }
            }
            //endregion
            //endregion

            //region --== ADD ==--
            if (!options.isNull("isUsingContainer") && options.getBoolean("isUsingContainer")) {
                // The first row drops right padding and the last drops left, e.g. formLength 3:
                // position 0 loses right, 2 loses left, 1 keeps both; with formLength 1 only the
                // right goes.
                val subPosition = options.getInt("subPosition")
                if (subPosition == 0) {
                    clInput.setPadding(clInput.paddingLeft, clInput.paddingTop, 0, clInput.paddingBottom)
                } else if (subPosition == options.getInt("formLength") - 1) {
                    clInput.setPadding(0, clInput.paddingTop, clInput.paddingRight, clInput.paddingBottom)
                }

                // Zero width lets a horizontal LinearLayout split space by weight, e.g. weights 1
                // and 2 give one third and two thirds.
                val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.weight = form.getInt("weight").toFloat()

                // Container rows use a fixed duration of 150, single rows params[1]; the animation
                // starts before the view is added.
                if (options.getBoolean("animation")) Animation.ltrAlphaTranslate(view, 150)
                container.addView(view, layoutParams)
            } else {
                if (options.getBoolean("animation")) Animation.ltrAlphaTranslate(view, params[1] as Long)
                container.addView(view)
            }
            //endregion
        }
    }
}
