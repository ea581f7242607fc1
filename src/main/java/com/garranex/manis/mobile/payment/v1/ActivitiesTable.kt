/*
 * Shows a transaction table built from JSON passed in the launching intent, and lets the user send
 * a new filtered request from a dialog. onCreate runs setup in a fixed order, and
 * objectsDeclaration must come first because every later step reads className, the maps or the
 * date format. The header and body maps each hold a "fixed" and a "scrollable" JSONArray; they are
 * filled from the intent and overwritten by each successful response before the table is rebuilt.
 * The filter map keeps the "from", "to" and "search" strings between dialog openings: it is seeded
 * from the intent, updated by the date picker and the text watcher, and read back whenever the
 * dialog is shown again.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.crashlytics.android.Crashlytics
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.mix.Table
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivitiesTable : ActivitiesMaster() {
    
    lateinit var table: Table
    /**
     * Column definitions keyed "fixed" and "scrollable", handed to Table on every rebuild.
     */
    private lateinit var header: HashMap<String, JSONArray>
    private lateinit var body: HashMap<String, JSONArray>
    /**
     * Last chosen filter values; these only pre-fill the dialog, because the search request reads
     * the dialog's views instead.
     */
    private lateinit var filter: HashMap<String, String>
    /**
     * Single "yyyy-MM-dd" formatter shared by parsing in datePicker and writing in the picker
     * callback, so both sides agree on the text shape.
     */
    private lateinit var simpleDateFormat: SimpleDateFormat
    
    /**
     * The order matters: declaration creates the maps, defaults fill them and build the table,
     * then click handlers and colours are applied.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_table)
        objectsDeclaration()
        objectsDefault()
        objectsAction()
        objectsStylish()
    }
    
    /**
     * The view must be a TextView whose text has three numeric parts separated by "-"; any other
     * text makes the split or toInt throw before the dialog opens.
     */
    private fun datePicker(type: String, view: View?) {
        val calender = Calendar.getInstance()
        val list = (view as TextView).text.toString().split("-")
        // the text holds a 1-based month, Calendar expects a 0-based one
        calender.set(list[0].toInt(), list[1].toInt() - 1, list[2].toInt())
        
        // The dialog opens on the date already shown. Choosing a date writes it back into the same
        // view and stores it in filter.
        DatePickerDialog(this, DatePickerDialog.THEME_HOLO_DARK, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(picker: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                val calendar = Calendar.getInstance()
                calendar.set(year, monthOfYear, dayOfMonth)
                view.text = simpleDateFormat.format(calendar.time)
                
                // Any type other than "from" is stored under "to".
                if (type == "from") {
                    val dateFormat = simpleDateFormat.format(calendar.timeInMillis)
                    filter.put("from", dateFormat)
                } else {
                    val dateFormat = simpleDateFormat.format(calendar.timeInMillis)
                    filter.put("to", dateFormat)
                }
            }
        }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun objectsDeclaration() {
        // For this class the simple name "ActivitiesTable" becomes "activitiestable" and then
        // "act_table". It is the prefix for colour keys and the log tag.
        className = javaClass.simpleName.toLowerCase().replace("activities", "act_")
        // Locale.US keeps the digits ASCII so that datePicker can split and parse the text it
        // formatted.
        simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        header = HashMap()
        body = HashMap()
        filter = HashMap()
    }
    
    private fun objectsDefault() {
        objectsDefaultData()
        objectsDefaultTable()
    }
    
    /**
     * The "data" extra is parsed again for each of the four arrays. A missing "transaction",
     * "header", "body", "fixed" or "scrollable" key throws JSONException, which is not caught here
     * and stops onCreate.
     */
    private fun objectsDefaultData() {
        jsonMParameter =
            JSONObject(intent.getStringExtra("mParameterPage"))
        val fixedHeader =
            JSONObject(intent.getStringExtra("data")).getJSONObject("transaction").getJSONObject("header")
                .getJSONArray("fixed")
        header["fixed"] = fixedHeader
        val scrollableHeader =
            JSONObject(intent.getStringExtra("data")).getJSONObject("transaction").getJSONObject(
                "header"
            ).getJSONArray("scrollable")
        header["scrollable"] = scrollableHeader
        val fixedBody =
            JSONObject(intent.getStringExtra("data")).getJSONObject("transaction").getJSONObject("body")
                .getJSONArray("fixed")
        body["fixed"] = fixedBody
        val scrollableBody =
            JSONObject(intent.getStringExtra("data")).getJSONObject("transaction").getJSONObject("body")
                .getJSONArray("scrollable")
        body["scrollable"] = scrollableBody
        val dateFrom = intent.getStringExtra("date_from")
        filter["from"] = dateFrom
        val dateTo = intent.getStringExtra("date_to")
        filter["to"] = dateTo
    }
    
    /**
     * Looks up four colour strings under keys such as "act_table_color_container". A missing key
     * throws before the container is touched.
     */
    private fun objectsDefaultTable() {
        val mParameter = HashMap<String, String>()
        val color1 = jsonMParameter.getString("${className}_color_container")
        mParameter["container"] = color1
        val color2 = jsonMParameter.getString("${className}_color_header")
        mParameter["header"] = color2
        val color3 = jsonMParameter.getString("${className}_color_text")
        mParameter["text"] = color3
        val color4 = jsonMParameter.getString("${className}_color_row")
        mParameter["row"] = color4
        
        // Clears the previous table so a rebuild after a search replaces it rather than adding a
        // second one.
        findViewById<FrameLayout>(R.id.container).removeAllViews()
        Table.init(
            applicationContext,
            findViewById<FrameLayout>(R.id.container),
            mParameter,
            header,
            body, 15f
        ).build()
    }
    
    private fun objectsAction() {
        findViewById<FloatingActionButton>(R.id.fabFilter)
            .setOnClickListener(object: View.OnClickListener {
                public override fun onClick(view: View) {
                    fabFilter()
                }
            })
    }
    
    /**
     * Builds a new dialog on each tap. Its fields are pre-filled from filter, so dates and text
     * chosen earlier reappear.
     */
    private fun fabFilter() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.helpers_filter, null, false)
        
        val tvDateFromTitle = view.findViewById<TextView>(R.id.tvDateFromTitle)
        val tvDateFromValue = view.findViewById<TextView>(R.id.tvDateFromValue)
        val tvDateToTitle = view.findViewById<TextView>(R.id.tvDateToTitle)
        val tvDateToValue = view.findViewById<TextView>(R.id.tvDateToValue)
        val ivDateSearch = view.findViewById<ImageView>(R.id.ivDateSearch)
        val ivSearch = view.findViewById<ImageView>(R.id.ivSearch)
        val tvStamp = view.findViewById<TextView>(R.id.tvStamp)
        val etFilter = view.findViewById<TextView>(R.id.etFilter)
        // This layout id comes from a different R class than the other views in the dialog.
        val llFilter = view.findViewById<LinearLayout>(com.garranex.manis.mobile.payment.arba.R.id.linearFilter)
    
        tvDateFromValue.setText(filter["from"])
        tvDateToValue.setText(filter["to"])
        etFilter.setText(filter["search"])
    
        tvDateFromTitle.setTypeface(fontContinuum[2])
        tvDateFromValue.setTypeface(fontContinuum[2])
        tvDateToTitle.setTypeface(fontContinuum[2])
        tvDateToValue.setTypeface(fontContinuum[2])
        // Hides the date-search icon and the stamp and shows only the general search icon.
        ivDateSearch.visibility = View.GONE
        ivDateSearch.setColorFilter(Color.parseColor(color[0]))
        ivSearch.setColorFilter(Color.parseColor(color[0]))
        ivSearch.visibility = View.VISIBLE
        tvStamp.visibility = View.GONE
        llFilter.visibility = View.GONE
    
        builder.setView(view)
        val dialog = builder.create()
        dialog.show()
    
        (tvDateFromValue.parent as LinearLayout).setOnClickListener(object: View.OnClickListener {
            public override fun onClick(v: View) {
                datePicker("from", tvDateFromValue)
            }
        })
    
        (tvDateToValue.parent as LinearLayout).setOnClickListener(object: View.OnClickListener {
            public override fun onClick(v: View) {
                datePicker("to", tvDateToValue)
            }
        })
    
        // Only onTextChanged records the text, keeping filter["search"] current as the user types.
        etFilter.addTextChangedListener(object: TextWatcher {
            public override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filter["search"] = s.toString()
            }
        
            public override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) { //nothing
            }
        
            public override fun afterTextChanged(s: Editable?) { //nothing
            }
        })
    
        // Sends the values currently shown in the dialog. The dialog is not dismissed here, so the
        // table is rebuilt behind it.
        ivSearch.setOnClickListener(object: View.OnClickListener {
            public override fun onClick(v: View) {
                val jsonObject = JSONObject()
                jsonObject.put("service", "transaction")
                jsonObject.put("type", "detail")
                jsonObject.put("date_from", tvDateFromValue.text.toString())
                jsonObject.put("date_to", tvDateToValue.text.toString())
                jsonObject.put("search", etFilter.text.toString())
                request(jsonObject)
            }
        })
    }
    
    /**
     * Window.statusBarColor exists only from API 21, so older devices keep their default bar
     * colour.
     */
    private fun objectsStylish() {
        if (Build.VERSION.SDK_INT >= 21) {
            val color = color[2]
            window.statusBarColor = Color.parseColor(color)
        }
        val fabFilter = findViewById<FloatingActionButton>(R.id.fabFilter)
        // The local color is not yet in scope in its own initializer, so color[0] refers to the
        // inherited array, as it does in fabFilter.
        val color = ColorStateList.valueOf(Color.parseColor(color[0]))
        fabFilter.backgroundTintList = color
    }
    
    /**
     * Passes the request to Device.set and AppVersion before it is sent. The listener then decides
     * the outcome from the response's "status" field.
     */
    private fun request(request: JSONObject) {
        Device.set(applicationContext, request)
        AppVersion(applicationContext, request)
    
        val postsListener = object: RequestListener {
            public override fun result(result: String) {
                Log.d(className, "request $request")
                Log.d(className, "result $result")
                try {
                    val objResult = JSONObject(result)
                    // Only the exact string "success" counts as success. Any other status shows a
                    // popup built from the response's icon, title and subtitle.
                    if (objResult.getString("status") == "success") {
                        onRequest(request, objResult)
                    } else {
                        PopupMessage.init(
                            this@ActivitiesTable,
                            fontContinuum[2]!!
                        )
                            .show(
                                buildPopupMessage(
                                    null, objResult.getString("icon"), objResult.getString("title"), objResult.getString("subtitle")
                                ), null
                            )
                    }
                } catch (e: JSONException) {
                    // This also catches JSONException thrown inside onRequest, so a success
                    // response without the expected table shape ends in the generic popup.
                    Crashlytics.log(6, className, e.message)
                    PopupMessage.init(
                        this@ActivitiesTable,
                        fontContinuum[2]!!
                    )
                        .show(
                            buildPopupMessage(null), null
                        )
                }
            }
        }
        // The timeout comes from the "timeout" key of the page parameters. If that key is missing,
        // getInt throws here, outside the listener's try block.
        Request.init(applicationContext!!, request, postsListener)
            .send(Configurations(this).getUrl(), jsonMParameter.getInt("timeout"))
    }
    
    /**
     * Replaces the four arrays one at a time and then rebuilds the table. If a later key is
     * missing, the earlier arrays have already been replaced when the exception leaves.
     */
    private fun onRequest(request: JSONObject, response: JSONObject) {
        val fixedHeader =
            response.getJSONObject("transaction").getJSONObject("header").getJSONArray("fixed")
        header["fixed"] = fixedHeader
        val scrollableHeader =
            response.getJSONObject("transaction").getJSONObject("header").getJSONArray("scrollable")
        header["scrollable"] = scrollableHeader
        val fixedBody =
            response.getJSONObject("transaction").getJSONObject("body").getJSONArray("fixed")
        body["fixed"] = fixedBody
        val scrollableBody =
            response.getJSONObject("transaction").getJSONObject("body").getJSONArray("scrollable")
        body["scrollable"] = scrollableBody
        objectsDefaultTable()
    }
}
