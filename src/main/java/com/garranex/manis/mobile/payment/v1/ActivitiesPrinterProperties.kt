/*
 * Shows a list of printer entries, each typed header or footer with a position and content, built
 * from a JSON response passed in the launching intent, and lets the user add, edit or delete
 * entries. onCreate runs setup in a fixed order: parse the intent JSON and derive className, then
 * build toolbar, stepper, progress bar, description and list, then apply colours and fonts, then
 * wire clicks. Add and edit share one dialog, and delete is confirmed through a snackbar. Every
 * change goes through request, which swaps the progress bar in for the stepper and, on a "success"
 * reply, replaces response and rebuilds the list from it.
 */
package com.garranex.manis.mobile.payment.v1

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.crashlytics.android.Crashlytics
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesPrinterProperties
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device

import org.json.JSONException
import org.json.JSONObject

class ActivitiesPrinterProperties : ActivitiesMaster() {
    companion object {
        /**
         * Set to the most recently created instance in objectsDeclaration; being in the companion
         * object, it is shared by every instance of this activity.
         */
        lateinit var activities: AppCompatActivity
    }

    /**
     * Built from the runtime class name and used as a prefix for lookups in jsonMParameter, such
     * as the "_form" entry and the "_emsg_" messages, as well as the log tag.
     */
    lateinit var className: String
    /**
     * Parsed from the "data" intent extra; it supplies "mImage" and a nested "mParameter" JSON
     * string.
     */
    lateinit var data: JSONObject
    /**
     * Starts as the "response" intent extra; request replaces it with each successful reply, and
     * its "data" array fills the list.
     */
    lateinit var response: JSONObject

    /**
     * The setup order matters: objectsDefault must parse the JSON and create objectsDefaults
     * before the styling and action steps use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_printer_properties)

        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * Hides the stepper and shows the animated progress bar in its place while a request is
     * pending.
     */
    private fun startProgressBar() {
        findViewById<FrameLayout>(R.id.frameStepper).visibility = View.GONE
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.VISIBLE
        // Re-attaches the animation when an earlier stop has cleared it.
        if (findViewById<ImageView>(R.id.ivProgressBar).animation == null) objectsDefaultProgressBar()
        // Reached only after the check above, so a non-null animation is there to start.
        findViewById<ImageView>(R.id.ivProgressBar).animation.start()
    }

    /**
     * Reverses startProgressBar; the null check keeps a repeated stop from failing when no
     * animation is attached.
     */
    private fun stopProgressBar() {
        findViewById<FrameLayout>(R.id.frameStepper).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.GONE
        if (findViewById<ImageView>(R.id.ivProgressBar).animation != null) {
            findViewById<ImageView>(R.id.ivProgressBar).animation.cancel()
        }
    }

    private fun objectsDefault() {
        // objectsDefaultJson must come first, because every later step reads jsonMParameter,
        // className or objectsDefaults, which it sets up.
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultStepper()
        objectsDefaultProgressBar()
        objectsDefaultDescription()
        objectsDefaultListItem()
    }

    private fun objectsDefaultJson() {
        // Both extras must contain JSON object text; otherwise the constructor throws a
        // JSONException and onCreate fails.
        data = JSONObject(intent.getStringExtra("data"))
        response = JSONObject(intent.getStringExtra("response"))
        // "mParameter" is stored as a string inside data, so it is parsed a second time to get an
        // object.
        jsonMParameter = JSONObject(data.getString("mParameter"))
        objectsDeclaration()
    }

    private fun objectsDeclaration() {
        activities = this
        // ActivitiesPrinterProperties -> act_printer_properties
        this.className = javaClass.simpleName.toLowerCase().replace("activities", "act_", false)
            .replace("act_printerproperties", "act_printer_properties", false)
        // Runs after className is set and before ObjectsDefaults is built, so that object receives
        // a jsonMParameter that already holds className, mImage and both colours.
        objectsDefaultJsonHelpers()
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
    }

    private fun objectsDefaultJsonHelpers() {
        jsonMParameter.put("mImage", data.getString("mImage"))
        jsonMParameter.put("className", className)
        jsonMParameter.put("colorEnabled", color[0])
        jsonMParameter.put("colorPressed", color[1])
    }

    private fun objectsDefaultToolbar() {
        objectsDefaults.toolbar(
            findViewById(R.id.toolbar),
            findViewById(R.id.toolbarTitle),
            findViewById(R.id.toolbarSubTitle)
        )
        // When a "page" key is present, the back arrow is removed; the "act_register" page
        // additionally gets its own toolbar menu.
        if (!jsonMParameter.isNull("page")) {
            findViewById<Toolbar>(R.id.toolbar).navigationIcon = null
            if (jsonMParameter.getString("page") == "act_register") {
                findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_activities_register)
            }
        }
    }

    private fun objectsDefaultStepper() {
        objectsDefaults.Stepper(findViewById(R.id.frameStepper))
    }

    private fun objectsDefaultProgressBar() {
        // Moves the image 80.3 pixels to the right and back to the start every 300 ms, repeating
        // until stopProgressBar cancels it.
        val translateAnimation = TranslateAnimation(0f, 80.3F, 0f, 0f)
        translateAnimation.duration = 300
        translateAnimation.repeatCount = Animation.INFINITE
        findViewById<ImageView>(R.id.ivProgressBar).animation = translateAnimation
    }

    private fun objectsDefaultDescription() {
        objectsDefaults.Description(findViewById(R.id.tvDescription))
    }

    /**
     * Called again after each successful request, and each call attaches a new adapter built from
     * the current response, so the list always reflects the latest reply.
     */
    private fun objectsDefaultListItem() {
        findViewById<ListView>(R.id.listItem).divider = null
        findViewById<ListView>(R.id.listItem).adapter = AdapterActivitiesPrinterProperties(
            this,
            response.getJSONArray("data"),
            object : AdapterListener {
                override fun result(result: JSONObject) {
                    // An "edit" row keeps its original type in "type2", sets "type" to "edit" and
                    // gains the service name from the form config, which is the shape the dialog
                    // expects; "hapus" goes to the delete confirmation, and any other menu value
                    // does nothing.
                    when (result.getString("menu")) {
                        "edit" -> {
                            result.put("service",jsonMParameter.getJSONObject(className+"_form").getString("service"))
                            result.put("type2",result.getString("type"))
                            result.put("type",result.getString("menu"))
                            objectsActionAddEditProperties(result)
                        }
                        "hapus" -> objectsActionDeleteProperties(result)
                        else -> {}
                    }
                }
            })
    }

    private fun objectsStylish() {
        // Status bar colouring needs API 21 or later, so older devices keep the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color[2])
        }
        objectsStylishBackground()
        objectsStylishToolbar()
    }

    private fun objectsStylishBackground() {
        objectsDefaults.background(findViewById(R.id.background))
    }

    private fun objectsStylishToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
        findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[0]
        findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[1]
        findViewById<TextView>(R.id.tvDescription).typeface = fontContinuum[2]
    }

    private fun objectsAction() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener { fabAdd() }
    }

    private fun fabAdd() {
        // Expects jsonMParameter to hold "act_printer_properties_form" with a "service" string; if
        // either is missing, getJSONObject or getString throws.
        val jsonSubForm = jsonMParameter.getJSONObject("${className}_form")
        val mParameter = JSONObject()
        mParameter.put("service",jsonSubForm.getString("service"))
        mParameter.put("type","add")
        objectsActionAddEditProperties(mParameter)
    }
    /**
     * Serves both add and edit: mParameter's "type" chooses the mode, and in edit mode "type2",
     * "position", "content" and "print_id" must be present.
     */
    @SuppressLint("InflateParams")
    private fun objectsActionAddEditProperties(mParameter:JSONObject) {
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(
            R.layout.activities_printer_properties_add,
            null,
            false
        )
        val frameHeader = view.findViewById<FrameLayout>(R.id.frameHeader)
        // These two ids come from a different R class than the other views in this layout.
        val tvTitle = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
        val ivClose = view.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivClose)
        val ivCheck = view.findViewById<ImageView>(R.id.ivCheck)

        val rgType = view.findViewById<RadioGroup>(R.id.rgType)
        val rbHeader = view.findViewById<RadioButton>(R.id.rbHeader)
        val rbFooter = view.findViewById<RadioButton>(R.id.rbFooter)

        val etPosition = view.findViewById<EditText>(R.id.etPosition)
        val etContent = view.findViewById<EditText>(R.id.etContent)


        frameHeader.setBackgroundColor(Color.parseColor(color[0]))
        tvTitle.typeface = fontContinuum[0]

        rbHeader.typeface = fontContinuum[2]
        rbFooter.typeface = fontContinuum[2]
        etPosition.typeface = fontContinuum[2]
        etContent.typeface = fontContinuum[2]


        // Prefills the form in edit mode; a "type2" other than "header", ignoring case, checks the
        // footer button.
        if(mParameter.getString("type")=="edit") {
            when (mParameter.getString("type2").toLowerCase()) {
                "header" -> rbHeader.isChecked = true
                else -> rbFooter.isChecked = true
            }
            etPosition.setText(mParameter.getString("position"))
            etContent.setText(mParameter.getString("content"))
        }

        builder.setView(view)
        val alertDialog = builder.create()
        // The transparent window background leaves only the inflated layout's own drawing visible.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        ivClose.setOnClickListener { alertDialog.dismiss() }
        // Checks type, then position, then content; the first empty field shows its "_emsg_add_"
        // toast and leaves the dialog open, and the request is sent only when all three are
        // filled.
        ivCheck.setOnClickListener {
            val idType = rgType.checkedRadioButtonId
            if (idType == -1) {
                Toast.makeText(
                    this@ActivitiesPrinterProperties,
                    jsonMParameter.getString(className+"_emsg_add_type"),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                if (etPosition.text.isEmpty()) {
                    Toast.makeText(
                        this@ActivitiesPrinterProperties,
                        jsonMParameter.getString(className+"_emsg_add_position"),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    if (etContent.text.isEmpty()) {
                        Toast.makeText(
                            this@ActivitiesPrinterProperties,
                            jsonMParameter.getString(className+"_emsg_add_content"),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        alertDialog.dismiss()
                        val rbType = view.findViewById<RadioButton>(idType)
                        val information = JSONObject()
                        // Only edits carry "print_id"; an add sends the entry without one.
                        if(mParameter.getString("type")=="edit") {
                            information.put("print_id", mParameter.getString("print_id"))
                        }
                        // The type is taken from the checked button's visible label in lower case,
                        // so a label reading "Header" is sent as "header", which matches the value
                        // the edit prefill checks for.
                        information.put("type",rbType.text.toString().toLowerCase())
                        information.put("position",etPosition.text.toString())
                        information.put("content",etContent.text.toString())
                        // The entry fields are nested under "information", while "service" and
                        // "type" stay at the top level of the request.
                        mParameter.put("information",information)
                        request(mParameter)
                    }
                }
            }
        }
    }
    private fun objectsActionDeleteProperties(result:JSONObject) {
        // The prompt text is read from the page parameters, like the add errors.
        val message = Snackbar.make(
            findViewById(R.id.background),
            jsonMParameter.getString("${className}_emsg_del_information"),
            Snackbar.LENGTH_LONG
        )
        // Nothing is sent unless the user taps "IYA" before the snackbar times out.
        message.setAction("IYA") {
            message.dismiss()
            val jsonSubForm = jsonMParameter.getJSONObject("${className}_form")
            val mParameter = JSONObject()
            mParameter.put("service",jsonSubForm.getString("service"))
            mParameter.put("type","delete")
            // The row's "print_id" tells the request which entry to delete.
            mParameter.put("print_id",result.getString("print_id"))
            request(mParameter)
        }
        message.show()
    }
    private fun request(mParameter:JSONObject) {
        // Device.set and AppVersion receive mParameter before Request.init is called, so anything
        // they add to it is included in what is sent.
        startProgressBar()
        Device.set(this, mParameter)
        AppVersion(this, mParameter)
        val request = Request.init(this, mParameter, object : RequestListener {
            override fun result(result: String) {
                stopProgressBar()
                Log.d(className, "request $mParameter")
                Log.d(className, "result $result")
                try {
                    val json = JSONObject(result)
                    // On success, the whole reply becomes response; if it has no "data" array,
                    // objectsDefaultListItem throws a JSONException, which the catch below
                    // handles.
                    if (json.getString("status") == "success") {
                        this@ActivitiesPrinterProperties.response = json
                        objectsDefaultListItem()
                    } else {
                        // A reply whose status is not "success" is shown as a popup using the
                        // reply's own icon, title and subtitle.
                        PopupMessage.init(
                            this@ActivitiesPrinterProperties,
                            fontContinuum[2]!!
                        ).show(buildPopupMessage(
                                null,
                                json.getString("icon"),
                                json.getString("title"),
                                json.getString("subtitle")
                            ), null
                        )
                    }
                } catch (e: JSONException) {
                    // Reached when the reply is not valid JSON or lacks a required key; the error
                    // is logged, and a general popup is built from jsonMParameter.
                    Crashlytics.log(Log.ERROR, className, e.message)
                    PopupMessage.init(
                        this@ActivitiesPrinterProperties,
                        fontContinuum[2]!!
                    ).show(buildPopupMessage(jsonMParameter), null)
                }
            }
        })
        val c = Configurations(this)
        // The URL comes from Configurations, and the timeout from the integer "timeout" in
        // jsonMParameter; the listener above runs once the request finishes.
        request.send(c.url, jsonMParameter.getInt("timeout"))
    }

    @SuppressLint("GestureBackNavigation")
    override fun onBackPressed() {
        finish()
        // Called after finish so that home_in and home_out are used as the closing transition.
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
