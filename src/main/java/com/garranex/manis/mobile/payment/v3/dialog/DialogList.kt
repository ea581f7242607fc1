/*
 * Shows a searchable list in a transparent AlertDialog. The list is either the given JSONArray
 * filtered locally through the adapter's filter, or, when options holds a "list" object, it is
 * refilled from a remote search sent after typing pauses. Picking an item without an "action"
 * hands it to the caller's listener and closes the dialog. An item with an "action" is deleted
 * from History and from data at its "index" instead. The companion's request helper adds App and
 * Device details to the search request, sends it, and stores successful responses in a map shared
 * by every dialog.
 */
package com.garranex.manis.mobile.payment.v3.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.adapter.AdapterDialogList
import com.garranex.manis.mobile.payment.v3.information.App
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.v3.helpers.History

import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DialogList {
    companion object{
        /**
         * Keyed by the query text, so a later successful response for the same query replaces the
         * earlier one; being in the companion, it outlives each dialog.
         */
        private var cache: HashMap<String,JSONObject> = HashMap()
        /**
         * options must contain "title" and "hint" strings, or getString throws JSONException
         * before any dialog appears; a missing font key leaves the view with a null typeface.
         */
        fun show(context: Context, data: JSONArray, options: JSONObject, fonts: HashMap<String, Typeface>, listener: AnyListener) {
            val dialog: AlertDialog
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            val view: View = LayoutInflater.from(context).inflate(R.layout.v3_dialog_list, null, false)

            val ivClose: ImageView = view.findViewById(R.id.ivClose)
            val frameTitle: FrameLayout= view.findViewById(R.id.frameTitle)
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
            val ivSearch: ImageView = view.findViewById(R.id.ivSearch)
            val cardSearch: CardView = view.findViewById(R.id.cardSearch)
            val etSearch: EditText = view.findViewById(R.id.etSearch)
            val ivSearchClose: ImageView = view.findViewById(R.id.ivSearchClose)
            val rvList: RecyclerView = view.findViewById(R.id.rvList)
            val manager = LinearLayoutManager(context)
            manager.orientation = RecyclerView. VERTICAL

            tvTitle.text = options.getString("title")
            etSearch.hint = options.getString("hint")


            tvTitle.typeface = fonts["continuum_third"]
            etSearch.typeface = fonts["continuum_second"]

            ivSearch.setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)
            ivClose.setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)
            ivSearchClose.setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)

            builder.setView(view)
            dialog = builder.create()
            // The window is only read after create(), and the non-null assertion throws if it is
            // still absent; the transparent background lets the layout's own shape show.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            // Remote-search mode opens straight into the search card with the title hidden and the
            // field focused.
            if(!options.isNull("list")){
                frameTitle.visibility = View.GONE
                cardSearch.visibility = View.VISIBLE
                etSearch.requestFocus()
            }

            ivClose.setOnClickListener {
                dialog.dismiss()
            }
            ivSearch.setOnClickListener {
                frameTitle.visibility = View.GONE
                cardSearch.visibility = View.VISIBLE
                etSearch.requestFocus()
            }
            ivSearchClose.setOnClickListener {
                frameTitle.visibility = View.VISIBLE
                cardSearch.visibility = View.GONE
            }

            // A mutable holder, so each keystroke can cancel and replace the timer started by the
            // previous one.
            val timerSearch = Ref.ObjectRef<Timer>()
            timerSearch.element = null

            etSearch.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                    // The adapter is only attached further down, so text changes before that point
                    // are ignored.
                    if(rvList.adapter != null){
                        val list = (rvList.adapter as AdapterDialogList)
                        if(options.isNull("list")){
                            list.filter.filter(charSequence.toString())
                        } else {
                            // Remote search: restart the delay on every keystroke
                            timerSearch.element?.cancel()
                            timerSearch.element?.purge()
                            timerSearch.element = Timer()
                            timerSearch.element!!.schedule(object : TimerTask() {
                                override fun run() {
                                    // The same JSONObject from options is reused on every search,
                                    // with "query" overwritten each time; this runs on the Timer's
                                    // own thread.
                                    val jsonObject = options.getJSONObject("list")
                                    jsonObject.put("query",charSequence.toString())
                                    request(context,jsonObject) { result ->
                                        if(result != null){
                                            val jsonArray = result.getJSONArray("data")
                                            // A successful response replaces the adapter's whole
                                            // data set with its "data" array.
                                            list.setData(jsonArray)
                                        }
                                    }
                                }
                            }, 2000)
                        }
                    }
                }

                override fun afterTextChanged(editable: Editable?) {

                }
            })

            rvList.layoutManager = manager
            rvList.adapter = AdapterDialogList(context, data,options, fonts,object : AnyListener{
                override fun result(vararg any: Any?) {
                    // The adapter is expected to pass the chosen JSONObject as the first argument.
                    val item = any[0] as JSONObject
                    if(item.isNull("action")){
                        listener.result(item)
                        dialog.dismiss()
                    } else {
                        History.delete(context,item)
                        // JSONArray.remove shifts the later entries down, so "index" must match
                        // the item's current position in data.
                        data.remove(item.getInt("index"))
                        (rvList.adapter as AdapterDialogList).notifyDataSetChanged()
                    }
                }
            })
            (rvList.adapter as AdapterDialogList).notifyDataSetChanged()
        }
        /**
         * The listener is only invoked on success; failures show a DialogMessage instead, and the
         * listener is never called.
         */
        private fun request(context: Context, request: JSONObject, listener: (JSONObject?) -> Unit){
            App.set(context,request)
            Device.set(context,request)
            // The target is the request's "url" when present, otherwise the configured default
            // URL; "timeout" is read from the request as a string.
            Request.init(context, request, object : AnyListener {
                override fun result(vararg any: Any?) {
                    try {
                        val result = JSONObject(any[0] as String)
                        // Any status other than "success" shows a message built from the response
                        // itself.
                        if (result.getString("status") == "success") {
                            val key = request.getString("query")
                            cache[key] = result
                            listener.invoke(result)
                        } else {
                            DialogMessage.show(context, DialogMessage.getOptions(context, result), null)
                        }
                    } catch (e: JSONException) {
                        // Covers an unparsable response or a missing "status" or "query" field.
                        DialogMessage.show(context, DialogMessage.getError(context), null)
                    }
                }
            }).send(if(request.isNull("url")) Configurations.init(context).getUrl() else request.getString("url"), request.getString("timeout"))
        }
    }
}
