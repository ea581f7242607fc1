/*
 * Builds a data-entry screen at runtime from a JSON description passed in the launching intent,
 * sends the entered values to a server, and then opens another screen or hands the values back to
 * the caller. onCreate parses the intent JSON into jsonMParameter, inflates one row per entry of
 * the "<className>_form" list, then styles the views and wires the toolbar and submit button. Each
 * row keeps its current value in its own list entry under "value", with display text under
 * "value_" where one is set. Text watchers, pickers, dialogs, activity results and server replies
 * all write those entries, so submit only has to read the list. Server calls go through request,
 * whose success path is onRequest, and onRequest dispatches on the request's "action" string.
 */
package com.garranex.manis.mobile.payment.v1

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesDynamicFormSearch
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesDynamicFormSelect
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessageList
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivitiesDynamicForm : ActivitiesMaster() {
    // Global variables
    lateinit var data : JSONObject
    /**
     * Request codes for the contacts and camera permission prompts. onRequestPermissionsResult
     * routes on these two values.
     */
    private val rcPermissionContacts = 25
    private val rcPermissionCamera = 26
    /**
     * Holds the last contacts-picker or scanner intent. onActivityResult reads the "form" extra
     * from this field rather than from the returned intent, so it must still be the launching
     * intent when the result arrives.
     */
    lateinit var myIntent : Intent
    /**
     * Derived from the runtime class name and used as the prefix of every jsonMParameter key this
     * screen reads, for example "act_dynamicform_form".
     */
    lateinit var className : String
    /**
     * Formats dates as yyyy-MM-dd. objectsDate splits this same text on "-", so the pattern and
     * the parsing must stay in step.
     */
    lateinit var simpleDateFormat : SimpleDateFormat
    /**
     * Server responses for "search_auto" fields, keyed only by the request's service name. Two
     * fields with the same service therefore share one cached list even if their type differs.
     */
    lateinit var searchAutoCache : HashMap<String, JSONObject>

    /**
     * The static activities reference and the isActive flag are both assigned in
     * objectsDeclaration while the screen is being built.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var activities: AppCompatActivity
        var isActive = false
    }

    /**
     * The order matters: objectsDefault parses the intent JSON and creates objectsDefaults and the
     * form rows, which objectsStylish and objectsAction then style and wire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_dynamic_form)
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * Swaps the stepper for the progress frame while a request is in flight. stopProgressBar
     * reverses this when the callback arrives.
     */
    private fun startProgressBar() {
        val mFrameStepper = findViewById<FrameLayout>(R.id.frameStepper)
        mFrameStepper.visibility = View.GONE
        val mFrameProgressBar = findViewById<FrameLayout>(R.id.frameProgressBar)
        mFrameProgressBar.visibility = View.VISIBLE
        val mIVProgressBar = findViewById<ImageView>(R.id.ivProgressBar)
        // The animation is attached again when missing, because calling start() on a null
        // animation would throw.
        if (mIVProgressBar.animation == null) objectsDefaultProgressBar()
        mIVProgressBar.animation.start()
    }

    /**
     * Shows the stepper again and cancels the sliding animation, if there is one.
     */
    private fun stopProgressBar() {
        val mFrameStepper = findViewById<FrameLayout>(R.id.frameStepper)
        mFrameStepper.visibility = View.VISIBLE
        val mFrameProgressBar = findViewById<FrameLayout>(R.id.frameProgressBar)
        mFrameProgressBar.visibility = View.GONE
        val mIVProgressBar = findViewById<ImageView>(R.id.ivProgressBar)
        if (mIVProgressBar.animation != null) { mIVProgressBar.animation.cancel() }
    }

    // Beginning of implementing objects default
    private fun objectsDefault() {
        // Must run first, since it fills data, jsonMParameter, className and objectsDefaults,
        // which every later step reads.
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultStepper()
        objectsDefaultProgressBar()
        objectsDefaultDescription()
        objectsDefaultForm()
        // Runs after objectsDefaultForm because its reply is applied to rows found by tag, so the
        // rows must already be in linearContainer.
        objectsDefaultFormContent()
        objectsDefaultOthers()
    }

    private fun objectsDefaultJson() {
        // The "data" extra is a JSON string holding mParameter (itself a JSON string) and mImage.
        // On the act_for_result path it also carries action, hint, paxType, type and requestCode.
        // A missing extra makes this constructor throw.
        data = JSONObject(intent.getStringExtra("data"))
        // mParameter is stored as a string inside data, so it is parsed separately. onRequest
        // later puts the live object back into data.
        jsonMParameter = JSONObject(data.getString("mParameter"))
        objectsDeclaration()
    }

    private fun objectsDeclaration() {
        isActive = true
        activities = this
        // Example: the simple name "ActivitiesDynamicForm" lowercases to "activitiesdynamicform",
        // and the replace gives "act_dynamicform".
        className = javaClass.simpleName.toLowerCase().replace("activities", "act_")
        // Must come after className is set, because the helper copies className into
        // jsonMParameter.
        objectsDefaultJsonHelpers()
        // Created after the helpers so that ObjectsDefaults receives a jsonMParameter that already
        // holds mImage, className and the two colors.
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
        simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        searchAutoCache = HashMap()
    }

    private fun objectsDefaultJsonHelpers() {
        jsonMParameter.put("mImage", data.getString("mImage"))
        jsonMParameter.put("className", className)
        jsonMParameter.put("colorEnabled", color[0])
        jsonMParameter.put("colorPressed", color[1])
    }

    private fun objectsDefaultToolbar() {
        objectsDefaults.toolbar(findViewById(R.id.toolbar), findViewById(R.id.toolbarTitle), findViewById(R.id.toolbarSubTitle))
        // "page" is optional. The close icon is used for the act_for_result flow, which returns
        // values to its caller, and act_register adds a menu whose check and close items are
        // handled in objectsActionToolbarOnMenuItem.
        if (!jsonMParameter.isNull("page")) {
            val mPage = jsonMParameter.getString("page")
            when (mPage) {
                "act_for_result" -> {
                    findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_close)
                }
                "act_register" -> {
                    findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_activities_register)
                }
            }
        }
    }

    private fun objectsDefaultStepper() {
        objectsDefaults.Stepper(findViewById(R.id.frameStepper))
    }

    private fun objectsDefaultProgressBar() {
        // Slides the progress image 80.3 px to the right every 300 ms, repeating without end until
        // stopProgressBar cancels it.
        val mTranslateAnimation = TranslateAnimation(0.0f, 80.3f, 0.0f, 0.0f)
        mTranslateAnimation.duration = 300
        mTranslateAnimation.repeatCount = Animation.INFINITE
        val mIVProgressBar = findViewById<ImageView>(R.id.ivProgressBar)
        mIVProgressBar.animation = mTranslateAnimation
    }

    private fun objectsDefaultDescription() {
        objectsDefaults.Description(findViewById(R.id.tvDescription))
    }

    private fun objectsDefaultForm() {
        // Each list entry describes one row: system, hint, colors, name and required, plus
        // optional value, content, data and the color keys for the icons.
        val mList = jsonMParameter.getJSONObject("${className}_form").getJSONArray("list")
        for (i in 0 until mList.length()) {
            val mListJSONObject = mList.getJSONObject(i)
            // One row layout holds both an input frame and a select frame. Only one of them is
            // made visible, depending on "system".
            val mRowView = LayoutInflater.from(applicationContext).inflate(R.layout.activities_dynamic_form_row, null)
            val mFrameInput = mRowView.findViewById<FrameLayout>(R.id.frameInput)
            val mET = mRowView.findViewById<EditText>(R.id.etInput)
            val mIVHistory = mRowView.findViewById<ImageView>(R.id.ivHistory)
            val mIVContacts = mRowView.findViewById<ImageView>(R.id.ivContacts)
            val mIVBarcode = mRowView.findViewById<ImageView>(R.id.ivBarcode)
            val mFrameSelect = mRowView.findViewById<FrameLayout>(R.id.frameSelect)
            val mTVSelect = mRowView.findViewById<TextView>(R.id.tvSelect)
            // Tag
            mFrameInput.tag = "frame_input_" + i
            mET.tag = "et_input_$i"
            mFrameSelect.tag = "frame_select_" + i
            mTVSelect.tag = "tv_select_$i"
            // Form index
            mListJSONObject.put("formIndex", i)
            // "input" rows get an editable text field. Every other system ("select", "search",
            // "search_auto", "auto", "label", "date") gets a tappable text view.
            if (mListJSONObject.getString("system") == "input") {
                mFrameInput.visibility = View.VISIBLE
                // Hint
                mET.hint = mListJSONObject.getString("hint")
                // Any preset "value" from the description is shown. A missing key gives an empty
                // field.
                mET.setText(if (!mListJSONObject.isNull("value")) mListJSONObject.getString("value") else "")
                mET.setHintTextColor(Color.parseColor(mListJSONObject.getString("hintTextColor")))
                mET.setTextColor(Color.parseColor(mListJSONObject.getString("textColor")))
                val mInputType = mListJSONObject.getString("inputType")
                // Unknown or missing-variation names fall back to plain text; for example "email"
                // becomes TYPE_CLASS_TEXT.
                mET.inputType = when (mInputType) {
                    "number" -> InputType.TYPE_CLASS_NUMBER
                    "phone" -> InputType.TYPE_CLASS_PHONE
                    "numberPassword" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    "textPassword" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    "textPhonetic" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PHONETIC
                    else -> InputType.TYPE_CLASS_TEXT
                }
                mIVHistory.setImageResource(resources.getIdentifier("icon_history", "mipmap", packageName))
                mIVContacts.setImageResource(resources.getIdentifier("icon_contacts", "mipmap", packageName))
                mIVBarcode.setImageResource(resources.getIdentifier("icon_camera", "mipmap", packageName))
                // The history, contacts and barcode icons stay hidden unless their color-filter
                // key is present, so a row offers only the helpers its description asks for.
                if (!mListJSONObject.isNull("historyCF")) {
                    mIVHistory.visibility = View.VISIBLE
                    mIVHistory.setColorFilter(Color.parseColor(mListJSONObject.getString("historyCF")), PorterDuff.Mode.SRC_ATOP)
                }
                if (!mListJSONObject.isNull("contactsCF")) {
                    mIVContacts.visibility = View.VISIBLE
                    mIVContacts.setColorFilter(Color.parseColor(mListJSONObject.getString("contactsCF")), PorterDuff.Mode.SRC_ATOP)
                }
                if (!mListJSONObject.isNull("barcodeCF")) {
                    mIVBarcode.visibility = View.VISIBLE
                    mIVBarcode.setColorFilter(Color.parseColor(mListJSONObject.getString("barcodeCF")), PorterDuff.Mode.SRC_ATOP)
                }
                if (mListJSONObject.isNull("backgroundColor")) {
                    mFrameSelect.setBackgroundColor(Color.parseColor("#FFFFFF"))
                } else {
                    mFrameSelect.setBackgroundColor(Color.parseColor(mListJSONObject.getString("backgroundColor")))
                }
                // A row named "pin" is prefilled from stored preferences. The value is written
                // into the list by hand because the text watcher is attached only below, so this
                // setText does not reach it.
                if (mListJSONObject.getString("name") == "pin") {
                    mET.setText(sharedPreferences.getPreferences("user_pin"))
                    jsonMParameter.getJSONObject("${className}_form").getJSONArray("list").getJSONObject(mListJSONObject.getInt("formIndex")).put("value", mET.text.toString())
                }
                // Typeface
                mET.typeface = fontContinuum[2]
                // Action
                mET.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(p0: Editable?) { }
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
                    // Copies every edit into the entry's "value". Programmatic setText calls
                    // elsewhere (history, contacts, scanner, preset content) also pass through
                    // here.
                    override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        jsonMParameter.getJSONObject("${className}_form").getJSONArray("list").getJSONObject(mListJSONObject.getInt("formIndex")).put("value", s.toString())
                    }
                })
                // Each helper receives this row's entry, whose formIndex tells the helper which
                // row to fill.
                mIVHistory.setOnClickListener { readHistory(mListJSONObject) }
                mIVContacts.setOnClickListener { readContacts(mListJSONObject) }
                mIVBarcode.setOnClickListener { readBarcode(mListJSONObject) }
            } else {
                // The select frame shows the hint as its initial text until a choice replaces it.
                mFrameSelect.visibility = View.VISIBLE
                // Hint
                mTVSelect.text = mListJSONObject.getString("hint")
                mTVSelect.setHintTextColor(Color.parseColor(mListJSONObject.getString("hintTextColor")))
                mTVSelect.setTextColor(Color.parseColor(mListJSONObject.getString("textColor")))
                // Default backgrounds differ by system: "auto" uses a light grey, "label" a dark
                // grey and all other select types white. An explicit "backgroundColor" overrides
                // each default.
                if (mListJSONObject.getString("system") == "auto") {
                    if (mListJSONObject.isNull("backgroundColor")) {
                        mFrameSelect.setBackgroundColor(Color.parseColor("#FBFBFB"))
                    } else {
                        mFrameSelect.setBackgroundColor(Color.parseColor(mListJSONObject.getString("backgroundColor")))
                    }
                } else if (mListJSONObject.getString("system") == "label") {
                    if (mListJSONObject.isNull("backgroundColor")) {
                        mFrameSelect.setBackgroundColor(Color.parseColor("#505050"))
                    } else {
                        mFrameSelect.setBackgroundColor(Color.parseColor(mListJSONObject.getString("backgroundColor")))
                    }
                } else {
                    if (mListJSONObject.isNull("backgroundColor")) {
                        mFrameSelect.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    } else {
                        mFrameSelect.setBackgroundColor(Color.parseColor(mListJSONObject.getString("backgroundColor")))
                    }
                }
                // A preset "content" becomes the value, and the shown text switches to the title
                // of the first "data" item with the same content. If none matches, the hint stays
                // visible while the value is still set.
                if (!mListJSONObject.isNull("content")) {
                    jsonMParameter.getJSONObject("${className}_form").getJSONArray("list").getJSONObject(mListJSONObject.getInt("formIndex")).put("value", mListJSONObject.getString("content"))
                    val mData = mListJSONObject.getJSONArray("data")
                    for (j in 0 until mData.length()) {
                        if (mData.getJSONObject(j).getString("content") == mListJSONObject.getString("content")) {
                            mTVSelect.text = mData.getJSONObject(j).getString("title")
                            break
                        }
                    }
                }
                // Date rows start at today's date in yyyy-MM-dd, both shown and stored, so a
                // required date field is never empty.
                if (mListJSONObject.getString("system") == "date") {
                    // Value
                    val mCalendar = Calendar.getInstance()
                    mTVSelect.text = simpleDateFormat.format(mCalendar.time)
                    jsonMParameter.getJSONObject("${className}_form").getJSONArray("list").getJSONObject(mListJSONObject.getInt("formIndex")).put("value", mTVSelect.text.toString())
                }
                // Typeface
                mTVSelect.typeface = fontContinuum[2]
                // Taps dispatch on system. "label" rows, and any other system not listed here, do
                // nothing when tapped.
                mFrameSelect.setOnClickListener {
                    when (mListJSONObject.getString("system")) {
                        "search" -> objectsSearch(mListJSONObject)
                        "select" -> objectsSelect(mListJSONObject)
                        "search_auto" -> objectsSearchAuto(mListJSONObject)
                        "auto" -> Toast.makeText(applicationContext, mListJSONObject.getString("message"), Toast.LENGTH_SHORT).show()
                        "date" -> objectsDate(mListJSONObject)
                    }
                }
            }
            // Rows are appended in list order, which is what lets readHistory and onActivityResult
            // reach a row with getChildAt(formIndex).
            findViewById<LinearLayout>(R.id.linearContainer).addView(mRowView)
        }
    }

    private fun objectsDefaultFormContent() {
        // The prefill request is sent only when the description has a "<className>_content" block.
        // Its reply arrives in onRequest under the action "DefaultFormContent".
        if (!jsonMParameter.isNull("${className}_content")) {
            val mContentJsonObject = jsonMParameter.getJSONObject("${className}_content")
            val mRequest = JSONObject()
            mRequest.put("service", mContentJsonObject.getString("service"))
            mRequest.put("type", mContentJsonObject.getString("type"))
            mRequest.put("action", "DefaultFormContent")
            request(mRequest)
        }
    }

    /**
     * The reply holds three parallel arrays. Entry i of listValue and listContent each name a key
     * of the reply, and row i receives them. Example: with listContent[0]="id",
     * listValue[0]="name", reply id "7" and name "X", row 0 gets value "7", value_ "X" and shows
     * "X".
     */
    private fun objectsDefaultFormContentSuccess(response: JSONObject) {
        val mListTarget = response.getJSONArray("listTarget")
        val mListValue = response.getJSONArray("listValue")
        val mListContent = response.getJSONArray("listContent")
        for (i in 0 until mListTarget.length()) {
            // A content key whose reply value is "default" leaves that row as it is.
            if (response.getString(mListContent.getString(i)) != "default") {
                // Both frames exist on every row, so the lookup works for either kind. The text
                // view is assumed to be the frame's first child.
                val mFrameInput = findViewById<LinearLayout>(R.id.linearContainer).findViewWithTag<View>("frame_input_$i") as FrameLayout
                val mET = mFrameInput.getChildAt(0) as EditText
                val mFrameSelect = findViewById<LinearLayout>(R.id.linearContainer).findViewWithTag<View>("frame_select_$i") as FrameLayout
                val mTVSelect = mFrameSelect.getChildAt(0) as TextView
                // On an input row this setText fires the text watcher, which stores the display
                // text as "value".
                mET.setText(response.getString(mListValue.getString(i)))
                mTVSelect.text = response.getString(mListValue.getString(i))
                // This line must come after the setText calls; otherwise the watcher's write would
                // replace the content value with the display text.
                jsonMParameter.getJSONObject("${className}_form").getJSONArray("list").getJSONObject(i).put("value", response.getString(mListContent.getString(i)))
                jsonMParameter.getJSONObject("${className}_form").getJSONArray("list").getJSONObject(i).put("value_", response.getString(mListValue.getString(i)))
            }
        }
    }

    private fun objectsDefaultOthers() {
        val mBtnSimpan = findViewById<Button>(R.id.btnSimpan)
        // The button label comes from "<className>_action_text", which must be present.
        mBtnSimpan.text = jsonMParameter.getString("${className}_action_text")
    }

    /**
     * Shows the entry's "data" array as a pick list in a dialog. Choosing an item stores its
     * content as the value and its title as the shown text.
     */
    private fun objectsSelect(data: JSONObject) {
        val mAlertDialogBuilder = AlertDialog.Builder(this)
        val mView = LayoutInflater.from(applicationContext).inflate(R.layout.activities_dynamic_form_select, null)
        val mFrameHeader = mView.findViewById<FrameLayout>(R.id.frameHeader)
        val mTVTitle = mView.findViewById<TextView>(R.id.tvTitle)
        val mIVClose = mView.findViewById<ImageView>(R.id.ivClose)
        val mListItem = mView.findViewById<ListView>(R.id.listItem)

        // Header
        mFrameHeader.setBackgroundColor(Color.parseColor(color[0]))

        // Title
        mTVTitle.text = data.getString("hint")

        // Typeface
        mTVTitle.typeface = fontContinuum[0]

        // set view
        mAlertDialogBuilder.setView(mView)

        // create alert dialog
        val mAlertDialog = mAlertDialogBuilder.create()

        // set transparent background
        mAlertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // dialog cancel if touch on outside is false
        mAlertDialog.setCanceledOnTouchOutside(false)

        // show dialog
        mAlertDialog.show()

        // remove divider
        mListItem.setDivider(null)

        // action
        mListItem.adapter = AdapterActivitiesDynamicFormSelect(applicationContext, data.getJSONArray("data"), object: AdapterListener { override fun result(result: JSONObject) {
            // The tag is built from formIndex, which objectsDefaultForm wrote into this same
            // entry.
            val mFrameSelect = findViewById<LinearLayout>(R.id.linearContainer).findViewWithTag<View>("frame_select_${data.getString("formIndex")}") as FrameLayout
            val mTVSelect = mFrameSelect.getChildAt(0) as TextView
            jsonMParameter.getJSONObject("${className}_form").getJSONArray("list").getJSONObject(data.getInt("formIndex")).put("value", result.getString("content")); mTVSelect.text = result.getString("title"); mAlertDialog.dismiss() } })
        mIVClose.setOnClickListener { mAlertDialog.dismiss() }
    }

    private fun objectsSearch(data: JSONObject) {
        val mIntent = Intent(this, ActivitiesSearch::class.java)
        mIntent.putExtra("form", data.toString())
        // The requestCode comes from the entry's action block. onActivityResult applies a result
        // only when both requestCode and resultCode are 1.
        startActivityForResult(mIntent, data.getJSONObject("action").getInt("requestCode"))
        overridePendingTransition(R.anim.all_in, R.anim.all_out)
    }

    /**
     * The first tap sends a "SearchAuto" request, and onRequest caches the reply and opens the
     * popup. Later taps for the same service open the popup straight from the cache.
     */
    private fun objectsSearchAuto(mData: JSONObject) {
        val mRequest = JSONObject()
        mRequest.put("service", mData.getJSONObject("action").getString("service"))
        mRequest.put("type", mData.getJSONObject("action").getString("type"))
        mRequest.put("action", "SearchAuto")
        mRequest.put("form", mData)
        // The request is built in full even on a cache hit, because the popup reads the field's
        // hint and formIndex from its "form" member.
        if (searchAutoCache[mRequest.getString("service")] != null) {
            val mResponse = searchAutoCache[mRequest.getString("service")]
            objectsSearchAutoPopup(mRequest, mResponse!!)
        } else {
            request(mRequest)
        }
    }

    /**
     * Shows the cached or fresh "data" list in a searchable dialog. The choice is written into the
     * row named by the form's formIndex.
     */
    private fun objectsSearchAutoPopup(mRequest: JSONObject, mResponse: JSONObject) {
        val mAlertDialogBuilder = AlertDialog.Builder(this)
        val mView = LayoutInflater.from(applicationContext).inflate(R.layout.activities_dynamic_form_search, null)
        val mFrameHeader = mView.findViewById<FrameLayout>(R.id.frameHeader)
        val mTVTitle = mView.findViewById<TextView>(R.id.tvTitle)
        val mIVClose = mView.findViewById<ImageView>(R.id.ivClose)
        val mET = mView.findViewById<EditText>(R.id.etSearch)
        val mListItem = mView.findViewById<ListView>(R.id.listItem)

        Log.d(className, mRequest.getString("form"))

        // Title
        mTVTitle.text = mRequest.getJSONObject("form").getString("hint")

        // Hint
        mET.hint = mRequest.getJSONObject("form").getJSONObject("action").getString("hint")

        // Header
        mFrameHeader.setBackgroundColor(Color.parseColor(color[0]))

        // Typeface
        mTVTitle.typeface = fontContinuum[0]
        mET.typeface = fontContinuum[2]

        // Set view
        mAlertDialogBuilder.setView(mView)

        // Create alert dialog
        val mAlertDialog = mAlertDialogBuilder.create()

        // Set transparent background
        mAlertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Dialog cancel if touch on outside is false
        mAlertDialog.setCanceledOnTouchOutside(false)

        // Show dialog
        mAlertDialog.show()

        // Action
        mIVClose.setOnClickListener { mAlertDialog.dismiss() }
        // The reply must contain a "data" array; it is the list the adapter shows and filters.
        val mData = mResponse.getJSONArray("data")
        mListItem.adapter = AdapterActivitiesDynamicFormSearch(this, mData, object: AdapterListener {
            override fun result(result: JSONObject) {
                // formIndex is read from the request's form, so each cached reply can still fill
                // whichever field opened it.
                val mFrameSelect = findViewById<LinearLayout>(R.id.linearContainer).findViewWithTag<View>("frame_select_${mRequest.getJSONObject("form").getString("formIndex")}") as FrameLayout
                val mTVSelect = mFrameSelect.getChildAt(0) as TextView
                // Value
                jsonMParameter.getJSONObject("${className}_form").getJSONArray("list").getJSONObject(mRequest.getJSONObject("form").getInt("formIndex")).put("value", result.getString("content"))
                mTVSelect.text = result.getString("title")
                mAlertDialog.dismiss()
            }
        })
        mListItem.setDivider(null)
        mET.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) { }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
            // The adapter must implement Filterable, or this cast throws on the first keystroke.
            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Filter the list by the search text
                (mListItem.adapter as Filterable).filter.filter(s)
            }
        })
    }

    /**
     * Opens a date picker seeded from the row's current yyyy-MM-dd text and writes the chosen date
     * back to both the text and the value.
     */
    private fun objectsDate(data: JSONObject) {
        val mCalendar = Calendar.getInstance()
        val mFrameSelect = findViewById<LinearLayout>(R.id.linearContainer).findViewWithTag<View>("frame_select_${data.getString("formIndex")}") as FrameLayout
        val mTVSelect = mFrameSelect.getChildAt(0) as TextView
        // The shown text is expected to hold exactly three numeric parts. Any other text makes the
        // index or toInt calls throw.
        val mValue = mTVSelect.text.toString().split("-")
        // The text holds a 1-based month, but Calendar months are 0-based. A month field of 03
        // sets MONTH to 3, and passing MONTH - 1 = 2 below gives the picker March again. The
        // listener receives a 0-based month, which it sets directly.
        mCalendar.set(mValue[0].toInt(), mValue[1].toInt(), mValue[2].toInt())
        val mDialog = DatePickerDialog(this, DatePickerDialog.THEME_HOLO_DARK, object: DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                val mCalendar = Calendar.getInstance()
                mCalendar.set(year, month, day)
                mTVSelect.text = simpleDateFormat.format(mCalendar.time)
                jsonMParameter.getJSONObject("${className}_form").getJSONArray("list").getJSONObject(data.getInt("formIndex")).put("value", mTVSelect.text.toString())
            }
        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) - 1, mCalendar.get(Calendar.DAY_OF_MONTH))
        mDialog.setTitle(data.getString("hint"))
        mDialog.show()
    }

    /**
     * Lists every saved history row, newest first, for any group. Picking one fills this row;
     * deleting one removes it from the table.
     */
    private fun readHistory(mData: JSONObject) {
        // Each row becomes a list item with content as the title and type (the history group) as
        // the subtitle, matching what saveToHistory inserts.
        val mCursor = sqLiteDatabase.rawQuery("SELECT * FROM history ORDER BY time DESC", null)
        val mDataJsonObject = JSONObject()
        mDataJsonObject.put("type", "general")
        mDataJsonObject.put("list", JSONArray())
        while (mCursor.moveToNext()) {
            val mJSONObject = JSONObject()
            mJSONObject.put("history_id", mCursor.getString(mCursor.getColumnIndexOrThrow("history_id")))
            mJSONObject.put("title", mCursor.getString(mCursor.getColumnIndexOrThrow("content")))
            mJSONObject.put("subtitle", mCursor.getString(mCursor.getColumnIndexOrThrow("type")))
            mJSONObject.put("time", mCursor.getString(mCursor.getColumnIndexOrThrow("time")))
            mDataJsonObject.getJSONArray("list").put(mJSONObject)
        }
        // With no rows at all, a toast shows "<className>_history_empty_message" instead of an
        // empty popup.
        if (mDataJsonObject.getJSONArray("list").length() == 0) {
            Toast.makeText(applicationContext, jsonMParameter.getString("${className}_history_empty_message"), Toast.LENGTH_SHORT).show()
        } else {
            // The popup is titled with the toolbar title and reports back through three actions:
            // delete, message and selected.
            PopupMessageList.init(this).show(findViewById<TextView>(R.id.toolbarTitle).text.toString(), mDataJsonObject, object: AdapterListener {
                override fun result(result: JSONObject) {
                    when (result.getString("action")) {
                        "delete" -> sqLiteDatabase.delete("history", "history_id=?", arrayOf(result.getString("history_id")))
                        "message" -> Toast.makeText(applicationContext, jsonMParameter.getString("${className}_delete_message"), Toast.LENGTH_SHORT).show()
                        "selected" -> {
                            // The row is reached by position. This works because rows were added
                            // to linearContainer in list order.
                            val mFrameInput = findViewById<LinearLayout>(R.id.linearContainer).getChildAt(mData.getInt("formIndex")).findViewById<FrameLayout>(R.id.frameInput)
                            val mET = mFrameInput.findViewById<EditText>(R.id.etInput)
                            // Setting the text fires the row's watcher, so the picked history text
                            // also becomes the stored value.
                            mET.setText(result.getString("title"))
                            val mFrameSelect = findViewById<LinearLayout>(R.id.linearContainer).getChildAt(mData.getInt("formIndex")).findViewById<FrameLayout>(R.id.frameSelect)
                            val mTVSelect = mFrameSelect.findViewById<TextView>(R.id.tvSelect)
                            mTVSelect.text = result.getString("title")
                        }
                    }
                }
            })
        }
    }

    /**
     * On Android M and later a missing permission only triggers the prompt and returns. The picker
     * opens on the next tap after permission is granted, since the result handler does not reopen
     * it.
     */
    private fun readContacts(mData: JSONObject) {
        // Check permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                activitiesMaster.requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), rcPermissionContacts)
                return
            }
        }
        // Permission is granted
        myIntent = Intent("android.intent.action.PICK")
        // This MIME type asks the picker for phone-number entries, so the returned URI points at a
        // single phone row.
        myIntent.type = "vnd.android.cursor.dir/phone_v2"
        // The entry is attached and myIntent is kept in a field; onActivityResult reads the
        // formIndex back from it.
        myIntent.putExtra("form", mData.toString())
        startActivityForResult(myIntent, 2)
        overridePendingTransition(R.anim.all_in, R.anim.all_out)
    }

    /**
     * Same permission pattern as readContacts, but for the camera. The scanner receives the
     * toolbar titles and the three colors so it can match this screen.
     */
    private fun readBarcode(mData: JSONObject) {
        // Check permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // This prompt goes through this activity, so its result arrives in
                // onRequestPermissionsResult below with rcPermissionCamera.
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA), rcPermissionCamera)
                return
            }
        }
        // Permission is granted
        myIntent = Intent(this, ActivitiesScanner::class.java)
        // The scanner gets its request code as an extra as well. Its result is handled only when
        // resultCode is also 3.
        myIntent.putExtra("requestCode", 3)
        myIntent.putExtra("title", findViewById<TextView>(R.id.toolbarTitle).text.toString())
        myIntent.putExtra("subtitle", findViewById<TextView>(R.id.toolbarSubTitle).text.toString())
        myIntent.putExtra("searching", "Sedang Memindai...")
        myIntent.putExtra("color0", color[0])
        myIntent.putExtra("color1", color[1])
        myIntent.putExtra("color2", color[2])
        myIntent.putExtra("form", mData.toString())
        startActivityForResult(myIntent, 3)
        overridePendingTransition(R.anim.all_in, R.anim.all_out)
    }

    // Beginning of implementing objects stylish
    private fun objectsStylish() {
        // Statusbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { window.statusBarColor = Color.parseColor(color[2]) }
        // Implement stylish
        objectsStylishBackground()
        // The toolbar fonts and colors are set here, after objectsDefaultToolbar has already
        // filled the titles.
        objectsStylishToolbar()
        objectsStylishOthers()
    }

    private fun objectsStylishBackground() {
        objectsDefaults.background(findViewById(R.id.background))
    }

    private fun objectsStylishToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
        // Title
        findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[0]
        // Subtitle
        findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[1]
        // Description
        findViewById<TextView>(R.id.tvDescription).typeface = fontContinuum[1]
    }

    /**
     * "default" uses the theme's enabled and pressed colors. Any other value is taken as one color
     * string used for both states.
     */
    private fun objectsStylishOthers() {
        val mBackgroundColor = jsonMParameter.getString("${className}_action_background")
        if (mBackgroundColor == "default") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // setBackground exists from API 16. Older devices go through the deprecated
                // setBackgroundDrawable in the else branch.
                findViewById<Button>(R.id.btnSimpan).background = customDrawable.buttonWithRadius(color[0], color[1])
            } else {
                findViewById<Button>(R.id.btnSimpan).setBackgroundDrawable(customDrawable.buttonWithRadius(color[0], color[1]))
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                findViewById<Button>(R.id.btnSimpan).background = customDrawable.buttonWithRadius(mBackgroundColor, mBackgroundColor)
            } else {
                findViewById<Button>(R.id.btnSimpan).setBackgroundDrawable(customDrawable.buttonWithRadius(mBackgroundColor, mBackgroundColor))
            }
        }
        // The text color key "<className>_action_text_color" is required and must be a color
        // string Color.parseColor accepts.
        findViewById<Button>(R.id.btnSimpan).setTextColor(Color.parseColor(jsonMParameter.getString("${className}_action_text_color")))
        findViewById<Button>(R.id.btnSimpan).typeface = fontContinuum[1]
    }

    // Beginning of implementing objects action
    private fun objectsAction() {
        // The check menu item and the button share one submit path, so both validate and send the
        // same way.
        objectsActionToolbarNavigation()
        objectsActionToolbarOnMenuItem()
        objectsActionBtnProcess()
    }

    private fun objectsActionToolbarNavigation() {
        // Navigation goes through onBackPressed so that closing always uses the home transition.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun objectsActionToolbarOnMenuItem() {
        // The listener returns true for every item, so menu clicks are not passed on to other
        // handlers.
        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { p0 ->
            when (p0!!.itemId) {
                R.id.menuCheck -> { objectsActionBtnProcessExecution() }
                R.id.menuClose -> { finish() }
            }
            true
        }
    }

    private fun objectsActionBtnProcess() {
        findViewById<Button>(R.id.btnSimpan).setOnClickListener { objectsActionBtnProcessExecution() }
    }

    /**
     * Copies each entry's value into a flat object keyed by "name", saves history, and stops at
     * the first required field that is empty. It then either sends the object to the server or
     * returns it to the caller.
     */
    private fun objectsActionBtnProcessExecution() {
        // Loop for validation
        val mData = JSONObject()
        val mForm = jsonMParameter.getJSONObject("${className}_form")
        var mFlag = true
        for (i in 0 until mForm.getJSONArray("list").length()) {
            val mList = mForm.getJSONArray("list").getJSONObject(i)
            // A missing value is sent as "-". An empty string is kept as it is and is caught below
            // only if the field is required.
            val mValue = if(mList.isNull("value")) "-" else mList.getString("value")
            mData.put(mList.getString("name"), mValue)
            // History is written as each field is visited, so fields before a failing required
            // field are still saved.
            saveToHistory(mList.getString("name"), mValue)
            // A display text, when present, goes out under the field name plus "_", for example
            // "bank_".
            if (!mList.isNull("value_")) { mData.put(mList.getString("name") + "_", mList.getString("value_")) }
            if (mList.getBoolean("required")) {
                if (mList.isNull("value") || mList.getString("value").isEmpty()) {
                    if (!mList.isNull("msgIsEmpty")) {
                        Toast.makeText(applicationContext, mList.getString("msgIsEmpty"), Toast.LENGTH_SHORT).show()
                    } else {
                        // Without a field-specific message the toast joins the hint and a
                        // per-system message, for example hint "Bank" with "emsg_select" of the
                        // form.
                        val mValidation = mForm.getString("emsg_" + mList.getString("system"))
                        Toast.makeText(applicationContext, mList.getString("hint") + " " + mValidation, Toast.LENGTH_SHORT).show()
                    }
                    mFlag = false
                    break
                }
            }
        }
        // One failed field is enough to abort; its toast is the only feedback.
        if (!mFlag) { return }
        // A missing page counts as a normal submit. Only act_for_result returns the values to the
        // calling screen.
        if (jsonMParameter.isNull("page") || jsonMParameter.getString("page") != "act_for_result") {
            mData.put("action", mForm.getString("action"))
            mData.put("service", mForm.getString("service"))
            mData.put("type", mForm.getString("type"))
            // A form-level transaction is added only when no field named "transaction" already set
            // one.
            if (!mForm.isNull("transaction") && mData.isNull("transaction")) {
                mData.put("transaction", mForm.getString("transaction"))
            }
            request(mData)
        } else {
            mData.put("action", data.getString("action"))
            // The caller passed hint as a JSON array string, so it is parsed back into an array
            // before being returned.
            mData.put("hint", JSONArray(data.getString("hint")))
            mData.put("paxType", data.getString("paxType"))
            mData.put("type", data.getString("type"))
            mData.put("requestCode", data.getString("requestCode"))
            val mIntent = Intent()
            mIntent.putExtra("result", mData.toString())
            // Result code 99 is what the caller receives together with the "result" JSON.
            // onBackPressed then finishes the screen.
            setResult(99, mIntent)
            this.onBackPressed()
        }
    }

    /**
     * Every server call passes through here: it shows the progress bar, lets Device.set and
     * AppVersion work on the request object, and sends it to the configured URL with the timeout
     * from jsonMParameter.
     */
    private fun request(request: JSONObject) {
        startProgressBar()
        // Implement optional information
        Device.set(this, request)
        AppVersion(this, request)
        // Do the requesting
        Request.init(this, request, object: RequestListener {
            @SuppressLint("LogNotTimber")
            override fun result(result: String) {
                // The progress bar is stopped before parsing, so it ends even when the reply fails
                // to parse.
                stopProgressBar()
                Log.d(className, "result $result")
                try {
                    val mResponse = JSONObject(result)
                    // Only status "success" reaches onRequest. Any other status shows the server's
                    // icon, title and subtitle in a popup.
                    if (mResponse.getString("status") == "success") {
                        onRequest(request, mResponse)
                    } else {
                        // A failed prefill stays silent, so the form simply keeps its defaults.
                        if (request.getString("action") != "DefaultFormContent") {
                            PopupMessage.init(this@ActivitiesDynamicForm, fontContinuum[2]!!).show(buildPopupMessage(null, mResponse.getString("icon"), mResponse.getString("title"), mResponse.getString("subtitle")).put("options", mResponse), null)
                        }
                    }
                } catch (mException: JSONException) {
                    // Replies that are not JSON or lack an expected key are logged to Crashlytics
                    // and answered with the generic popup built from jsonMParameter.
                    Crashlytics.log(Log.ERROR, className, mException.message)
                    PopupMessage.init(this@ActivitiesDynamicForm, fontContinuum[2]!!).show(buildPopupMessage(jsonMParameter), null)
                }
            }
        }).send(Configurations(this).url, jsonMParameter.getInt("timeout"))
    }

    /**
     * Routes a successful reply by the request's action. Screen actions get the data, request and
     * response as extras, and in-place actions update this form.
     */
    private fun onRequest(request: JSONObject, response: JSONObject) {
        // For passing the data to next activitiy
        val mIntent = Intent()
        // The live jsonMParameter, with every field's current value, replaces the string form in
        // data, so the next screen receives what was entered here.
        data.put("mParameter", jsonMParameter)
        mIntent.putExtra("data", data.toString())
        mIntent.putExtra("request", request.toString())
        mIntent.putExtra("response", response.toString())
        // An action not listed here does nothing. It opens no screen either, because no class is
        // set on the intent.
        when (request.getString("action")) {
            "ActivitiesDynamicList" -> { mIntent.setClass(this, ActivitiesDynamicList::class.java) }
            "DefaultFormContent" -> { objectsDefaultFormContentSuccess(response) }
            "ActivitiesInformation" -> { mIntent.setClass(this, ActivitiesInformation::class.java) }
            "ActivitiesPlnToken" -> { mIntent.setClass(this, ActivitiesPlnToken::class.java) }
            "message" -> { Toast.makeText(applicationContext, response.getString("message"), Toast.LENGTH_SHORT).show() }
            "SearchAuto" -> {
                // Replies are cached per service, so later taps on any field with the same service
                // skip the network.
                searchAutoCache[request.getString("service")] = response
                objectsSearchAutoPopup(request, response)
            }
        }
        // Only actions whose name contains "activities" and that set a target class open a screen.
        // DefaultFormContent, message and SearchAuto stay on this one.
        if (request.getString("action").toLowerCase().contains("activities") && mIntent.component != null) {
            startActivity(mIntent)
            overridePendingTransition(R.anim.all_in, R.anim.all_out)
        }
    }

    /**
     * Saves a value only when the screen has a history group and the field name appears in
     * "<className>_history_list". A name listed twice is inserted twice.
     */
    private fun saveToHistory(name: String, value: String) {
        if (!jsonMParameter.isNull("${className}_history_group")) {
            val mGroup = jsonMParameter.getString("${className}_history_group")
            val mList = jsonMParameter.getJSONArray("${className}_history_list")
            for (i in 0 until mList.length()) {
                if (mList.getString(i) == name) {
                    val mContentValues = ContentValues()
                    mContentValues.put("type", mGroup)
                    mContentValues.put("content", value)
                    // The time is stored in epoch milliseconds; readHistory sorts on it, newest
                    // first.
                    mContentValues.put("time", Date().time)
                    sqLiteDatabase.insert("history", null, mContentValues)
                }
            }
        }
    }

    // Handling permission results
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only this screen's two request codes are handled; any other code is ignored here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            rcPermissionContacts -> { handleRCPermissionContacts(permissions, grantResults) }
            rcPermissionCamera -> { handleRCPermissionCamera(permissions, grantResults) }
        }
    }

    private fun handleRCPermissionContacts(permissions: Array<out String>, grantResults: IntArray) {
        // A granted result does nothing more, so the user must tap the contacts icon again. The
        // empty check comes first because grantResults[0] would not exist for a cancelled prompt.
        if (permissions.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // When the system says no rationale should be shown, the app's settings page is opened
            // so the user can grant the permission there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && permissions.isNotEmpty() && !shouldShowRequestPermissionRationale(permissions[0])) {
                // Permission not granted
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)))
            } else if (permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Otherwise a toast explains that contacts access is required.
                Toast.makeText(applicationContext, getString(R.string.permission_read_contacts_required), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Same handling as for contacts, with the camera message.
     */
    private fun handleRCPermissionCamera(permissions: Array<out String>, grantResults: IntArray) {
        if (permissions.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && permissions.isNotEmpty() && !shouldShowRequestPermissionRationale(permissions[0])) {
                // Permission not granted
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)))
            } else if (permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(applicationContext, getString(R.string.permission_camera_required), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Three results are handled, each matched on both request code and result code. Any other
     * combination is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Search results carry their own form, which says which rows to fill. Entry i of
        // listTarget is a row index, and entries i of listContent and listValue name keys of the
        // result.
        if (requestCode == 1 && resultCode == 1) {
            // Form
            val mForm = JSONObject(data!!.getStringExtra("form"))
            // Result
            val mResult = JSONObject(data.getStringExtra("result"))
            for (i in 0 until mForm.getJSONArray("listTarget").length()) {
                val mFrameSelect = findViewById<LinearLayout>(R.id.linearContainer).findViewWithTag<View>("frame_select_" + mForm.getJSONArray("listTarget").getString(i)) as FrameLayout
                val mTVSelect = mFrameSelect.getChildAt(0) as TextView
                // Example: listTarget[0]=2, listContent[0]="id", listValue[0]="name" and result id
                // "7", name "X" give row 2 value "7", value_ "X" and shown text "X".
                jsonMParameter.getJSONObject("${className}_form").getJSONArray("list").getJSONObject(mForm.getJSONArray("listTarget").getInt(i)).put("value", mResult.getString(mForm.getJSONArray("listContent").getString(i)))
                jsonMParameter.getJSONObject("${className}_form").getJSONArray("list").getJSONObject(mForm.getJSONArray("listTarget").getInt(i)).put("value_", mResult.getString(mForm.getJSONArray("listValue").getString(i)))
                mTVSelect.text = mResult.getString(mForm.getJSONArray("listValue").getString(i))
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // The returned intent holds only the contact URI, so the form is read back from the
            // stored launching intent.
            val mForm = JSONObject(myIntent.getStringExtra("form"))
            val mContactsData = data!!.data
            val mCursor = application.contentResolver.query(mContactsData!!, null, null, null, null)
            if (mCursor != null && mCursor.moveToFirst()) {
                // Strips spaces, dashes, plus signs and parentheses, and turns a leading 62 into
                // 0. For example "+62 (21) 555-01" becomes "02155501". The 62 replace happens
                // before the parentheses are removed, so a number that starts with "(62" keeps it.
                val mPhone = mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "").replace("-", "").replace("+", "").replace(Regex("^62"), "0").replace("(", "").replace(")", "")

                // Both views of the row are filled. On an input row the setText also fires the
                // watcher, which stores the number as the value.
                val mFrameInput = findViewById<LinearLayout>(R.id.linearContainer).getChildAt(mForm.getInt("formIndex")).findViewById<FrameLayout>(R.id.frameInput)
                val mET = mFrameInput.findViewById<EditText>(R.id.etInput)
                mET.setText(mPhone)

                val mFrameSelect = findViewById<LinearLayout>(R.id.linearContainer).getChildAt(mForm.getInt("formIndex")).findViewById<FrameLayout>(R.id.frameSelect)
                val mTVSelect = mFrameSelect.findViewById<TextView>(R.id.tvSelect)
                mTVSelect.text = mPhone
            }
        } else if (requestCode == 3 && resultCode == 3) {
            // Form
            val mForm = JSONObject(myIntent.getStringExtra("form"))
            // Result
            val mResult = data!!.getStringExtra("result")
            // The scanned text is shown in a toast and then put into the row's field, where the
            // watcher stores it as the value.
            Toast.makeText(applicationContext, mResult, Toast.LENGTH_SHORT).show()
            val mFrameInput = findViewById<LinearLayout>(R.id.linearContainer).getChildAt(mForm.getInt("formIndex")).findViewById<FrameLayout>(R.id.frameInput)
            val mET = mFrameInput.findViewById<EditText>(R.id.etInput)
            mET.setText(mResult)
        }
    }

    /**
     * super.onBackPressed is not called. Finishing directly lets every exit use the home_in and
     * home_out transition.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
