/*
 * Builds a search row whose text is picked from a DialogList rather than typed, and adds it to the
 * container. Tapping opens the list with form.list.options. The picked item's content field is
 * shown and its value field is stored under the field's name in mapFormInput. The list options are
 * also put into adf.parameter as formOptions.
 */
package com.garranex.manis.mobile.payment.v3.form

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v3.ActivitiesMaster
import com.garranex.manis.mobile.payment.v3.ActivitiesDynamicForm
import com.garranex.manis.mobile.payment.v3.dialog.DialogList
import com.garranex.manis.mobile.payment.v3.helpers.Animation

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FormSearch {
    companion object {

        private val className = this.javaClass.simpleName

        private lateinit var cache: JSONObject

        /**
         * Builds a tap-to-search field whose value is picked from a DialogList. The context must
         * be an ActivitiesDynamicForm. params[0] must be the font map and params[2] a Long
         * animation duration.
         */
        fun init(context: Context, container: ViewGroup, form: JSONObject, options: JSONObject, vararg params: Any) : Unit {
            //region --== CONNECT ==--
            val adf = context as ActivitiesDynamicForm
            //endregion

            //region --== INIT ==--
            val view = LayoutInflater.from(context).inflate(R.layout.v3_activities_dynamic_form_auto_search, null, false)
            val background = view.findViewById<LinearLayout>(R.id.backgroundAS)
            // The whole clAS row is the tap target, so taps anywhere on it open the list.
            val clAS = view.findViewById<ConstraintLayout>(R.id.clAS)
            val label = view.findViewById<TextView>(R.id.tvASLabel)
            val tvAS = view.findViewById<TextView>(R.id.tvAS)
            //endregion

            //region --== SET ==--
            val fonts = params[0] as HashMap<String, Typeface>

            label.text = form.getString("label")
            tvAS.hint = form.getString("hint")

            // Same alpha prefix as the text input, e.g. #336699 becomes #50336699; it needs a
            // six-digit colour.
            background.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]!!.replace("#", "#50")))
            label.typeface = fonts["continuum_first"]
            tvAS.typeface = fonts["continuum_second"]

            //region --== SETTING EVENT LISTENER ==--
            clAS.setOnClickListener {
                //region --== GETTING LOCAL OPTIONS ==--
                val listOptions = form.getJSONObject("list").getJSONObject("options")
                //endregion

                //region --== SHOW ==--
                DialogList.show(context, JSONArray(), listOptions, fonts, object : AnyListener {
                    // Runs with the DialogList selection; an empty result leaves the text,
                    // parameter and map unchanged. listOptions is read at tap time, so a form
                    // lacking list builds but throws on tap.
                    override fun result(vararg any: Any?) {
                        if (any.isNotEmpty()) {
                            // Steps run in order, so a missing value key leaves the shown text and
                            // formOptions updated while the map keeps its old entry.
                            try {
                                val item = any[0] as JSONObject
                                // keys maps roles to item fields, e.g. keys
                                // {"content":"title","value":"code"} and item
                                // {"title":"Gold","code":"G1"} show Gold and store G1.
                                tvAS.text = item.getString(listOptions.getJSONObject("keys").getString("content"))

                                //region --== SET PARAMETER ==--
                                adf.parameter.put("formOptions", listOptions)
                                //endregion

                                adf.mapFormInput[form.getString("name")] = item.getString(listOptions.getJSONObject("keys").getString("value"))
                            } catch (e : JSONException) {
                                // The exception is only printed; the dialog result is otherwise
                                // ignored.
                                e.printStackTrace()
                            }
                        }

                        return Unit
                    }
                })
                //endregion
            }
            //endregion
            //endregion

            //region --== ADD ==--
            container.addView(view)
            // Unlike the text input, the view is added before animating and the duration comes
            // from params[2].
            if (options.getBoolean("animation")) Animation.ltrAlphaTranslate(view, params[2] as Long)
            //endregion
        }
    }
}
