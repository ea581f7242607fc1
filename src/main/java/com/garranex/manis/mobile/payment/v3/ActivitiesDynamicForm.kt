/*
 * Builds a payment form screen at run time from a JSON configuration carried in the launching
 * intent, then checks and submits what the user enters. Setup runs in a fixed order: read the
 * configuration, build the form widgets and toolbar, apply colours, fonts and animations, then
 * attach click handlers. Most styling reads colours from the inherited color array, with "default"
 * placeholders in the configuration replaced by its entries. On submit, named field values are
 * gathered from mapFormInput into a request body and sent to the configured URL. A "success" reply
 * opens the activity named by the form's "action" key, optionally after a filter dialog. Contact
 * picking and speech input write their result back into one input field chosen by the
 * "formOptions" block.
 */
package com.garranex.manis.mobile.payment.v3

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.speech.RecognizerIntent
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.helpers.Constants
import com.garranex.manis.mobile.payment.v2.helpers.Permissions
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.database.HistoryTransaction
import com.garranex.manis.mobile.payment.v3.dialog.DialogInfo
import com.garranex.manis.mobile.payment.v3.dialog.DialogLoading
import com.garranex.manis.mobile.payment.v3.dialog.DialogMessage
import com.garranex.manis.mobile.payment.v3.form.Form
import com.garranex.manis.mobile.payment.v3.form.FormAutoSearch
import com.garranex.manis.mobile.payment.v3.form.FormCheckbox
import com.garranex.manis.mobile.payment.v3.form.FormContainer
import com.garranex.manis.mobile.payment.v3.form.FormDate
import com.garranex.manis.mobile.payment.v3.form.FormInput
import com.garranex.manis.mobile.payment.v3.form.FormSearch
import com.garranex.manis.mobile.payment.v3.form.FormSelect
import com.garranex.manis.mobile.payment.v3.form.FormTitle
import com.garranex.manis.mobile.payment.v3.form.Stepper
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.helpers.Filter
import com.garranex.manis.mobile.payment.v3.information.App
import com.garranex.manis.mobile.payment.v3.information.Device

import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.v3_activities_dynamic_form.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Uses loading, color, fonts and customDrawable from ActivitiesMaster, so those must be ready
 * before objCall runs.
 */
class ActivitiesDynamicForm : ActivitiesMaster() {
    /**
     * For this class the value is "ActDynamicForm", which is both the log tag and the key that
     * selects this screen's block inside mParameter.
     */
    override var className: String = this.javaClass.simpleName.replace("Activities", "Act")
    override var data: JSONObject = JSONObject()
    override var parameter: JSONObject = JSONObject()

    companion object {
        // Shared across instances: each call to objDeclarationInit overwrites these with the
        // newest instance.
        lateinit var activity: AppCompatActivity
        var isActive: Boolean = false
    }

    /**
     * Looked up by each field's "name" when the request body is built; a name with no entry here
     * yields null.
     */
    lateinit var mapFormInput: HashMap<String, Any>
    /**
     * Filled once in objDeclarationDateFormat; the keys are the only lookups this map supports.
     */
    lateinit var mapDateFormat: HashMap<String, SimpleDateFormat>

    /**
     * Entry delay handed to each form widget; objDefaultForm raises it by 100 after every item.
     */
    private var animStartOffset: Long = 150

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v3_activities_dynamic_form)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Any failure during setup is only printed, so the screen can stay open with part of the
        // form built or unstyled.
        try {
            objCall()
        } catch (es: JSONException) {
            es.printStackTrace()
        } catch (en: NullPointerException) {
            en.printStackTrace()
        } catch (er: RuntimeException) {
            er.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Order matters: the declaration step sets parameter and loading, which every later step
     * reads.
     */
    override fun objCall() {
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    /**
     * Init must run before the date formats are added, because it is the step that creates the
     * maps.
     */
    override fun objDeclaration() {
        objDeclarationInit()
        objDeclarationDateFormat()
        objDeclarationParameter()
    }

    override fun objDeclarationInit() {
        activity = this
        isActive = true

        mapFormInput = HashMap()
        mapDateFormat = HashMap()
    }

    private fun objDeclarationDateFormat() {
        mapDateFormat["year"] = SimpleDateFormat("yyyy")
        mapDateFormat["month"] = SimpleDateFormat("MMMM")
        mapDateFormat["date"] = SimpleDateFormat("dd")
        mapDateFormat["dateTag"] = SimpleDateFormat("yyyy-MM-dd")
        mapDateFormat["dateText"] = SimpleDateFormat("dd MMMM yyyy")
    }

    override fun objDeclarationParameter() {
        // The "data" extra is a JSON string whose "mParameter" entry is itself a JSON string, so
        // it has to be parsed twice.
        data = JSONObject(intent.getStringExtra("data"))
        val dataParameter: JSONObject = JSONObject(data.getString("mParameter"))
        parameter = dataParameter.getJSONObject(className)
        // Built here rather than in objDefault because FormSearch and FormAutoSearch receive this
        // dialog while the form is being built.
        loading = DialogLoading(this@ActivitiesDynamicForm, parameter.getJSONObject("loading").getString("background").replace("default", color[0]!!), parameter.getLong("timeout"))
    }

    override fun objDefault() {
        objDefaultBackground()
        objDefaultStepper()
        objDefaultToolbar()
        objDefaultInformation()
        objDefaultForm()
        objDefaultOthers()
    }

    override fun objDefaultBackground() {
        background.setBackgroundColor(Color.parseColor(parameter.getJSONObject("background").getString("color")))
    }

    override fun objDefaultStepper() {
        // The stepper's main background colour, with "default" replaced by the first entry of
        // color.
        linearStepper.setBackgroundColor(Color.parseColor(parameter.getJSONObject("stepper").getJSONObject("color").getJSONObject("background").getString("main").replace("default", color[0]!!)))
        Stepper(applicationContext, linearStepper, fonts).build(parameter.getJSONObject("stepper"))
    }

    override fun objDefaultToolbar() {
        // Reparses the same "data" extra only to read "mTitle", which replaces "default" in the
        // configured title.
        val parameterTemp: JSONObject = JSONObject(intent.getStringExtra("data"))

        toolbar.setNavigationIcon(R.mipmap.icon_arrow_back)
        toolbar.contentInsetStartWithNavigation = 0

        tvToolbarTitle.text = parameter.getJSONObject("toolbar").getString("title").replace("default", parameterTemp.getString("mTitle"))

        // The info menu item and the info panel hidden in objDefaultInformation both depend on the
        // same "information" key, so they appear together.
        if (!parameter.isNull("information"))
            toolbar.inflateMenu(R.menu.menu_activities_dynamic_form)
    }

    private fun objDefaultInformation() {
        if (parameter.isNull("information"))
            linearInfo.visibility = View.GONE
    }

    override fun objDefaultForm() {
        // Each entry in form.data becomes one widget appended to linearContent in array order, and
        // that order is what "position" in formOptions later indexes into.
        for (i in 0 until parameter.getJSONObject("form").getJSONArray("data").length()) {
            val dataParameter: JSONObject = parameter.getJSONObject("form").getJSONArray("data").getJSONObject(i)
            val options: JSONObject = JSONObject()
            options.put("position", i)
            // Every widget is told whether to animate and its own index, so it can stagger its
            // entry.
            options.put("animation", parameter.getJSONObject("form").getBoolean("animation"))

            // An unrecognised type adds no widget but still advances the delay, so later widgets
            // keep their original timing.
            if (dataParameter.getString("type") == "input")
                FormInput.init(this, linearContent, dataParameter, options, fonts, animStartOffset)
            else if (dataParameter.getString("type") == "title")
                FormTitle.init(this, linearContent, dataParameter, options, fonts, color, animStartOffset)
            else if (dataParameter.getString("type") == "select")
                FormSelect.init(this, linearContent, dataParameter, options, fonts, animStartOffset)
            else if (dataParameter.getString("type") == "checkbox")
                FormCheckbox.init(this, linearContent, dataParameter, options, fonts, animStartOffset)
            else if (dataParameter.getString("type") == "date")
                FormDate.init(this, linearContent, dataParameter, options, fonts, color, animStartOffset)
            else if (dataParameter.getString("type") == "search")
                FormSearch.init(this, linearContent, dataParameter, options, fonts, color, animStartOffset, loading)
            else if (dataParameter.getString("type") == "auto_search")
                FormAutoSearch.init(this, linearContent, dataParameter, options, fonts, color, animStartOffset, loading)
            else if (dataParameter.getString("type") == "container")
                FormContainer.init(this, linearContent, dataParameter, options, animStartOffset)

            // For example, three items start at 150, 250 and 350 ms.
            animStartOffset += 100
        }

        btnProcess.text = parameter.getJSONObject("text").getString("action")
    }

    private fun objDefaultOthers() {
    }

    override fun objStylish() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            // The status bar colour is only set on Lollipop and newer; older devices keep the
            // theme colour.
            window.statusBarColor = Color.parseColor(color[2])

        objStylishToolbar()
        objStylishInformation()
        objStylishForm()
        objStylishFont()
        objStylishAnimation()
        objStylishOthers()
    }

    override fun objStylishToolbar() {
        val toolbarTemp: JSONObject = parameter.getJSONObject("toolbar").getJSONObject("color")
        // Only the text colour falls back to white; the background falls back to the first colour
        // entry.
        toolbar.setBackgroundColor(Color.parseColor(toolbarTemp.getString("background").replace("default", color[0]!!)))
        tvToolbarTitle.setTextColor(Color.parseColor(toolbarTemp.getString("text").replace("default", "#FFFFFF")))
    }

    /**
     * This does nothing when the configuration has no "information" block.
     */
    private fun objStylishInformation() {
        if (parameter.isNull("information"))
            return
        val informationTemp: JSONObject = parameter.getJSONObject("information").getJSONObject("color")
        tvInfoPress.setTextColor(Color.parseColor(informationTemp.getString("text").replace("default", "#FFFFFF")))
        tvInfoDesc.setTextColor(Color.parseColor(informationTemp.getString("text").replace("default", "#FFFFFF")))
    }

    override fun objStylishForm() {
        appBarLayout.setBackgroundColor(Color.parseColor(color[0]))
        // The button drawable is built from the first two colour entries.
        btnProcess.background = customDrawable.buttonWithRadius(color[0], color[1])
    }

    override fun objStylishFont() {
        tvInfoPress.typeface = fonts["continuum_second"]
        tvInfoDesc.typeface = fonts["continuum_second"]

        btnProcess.typeface = fonts["continuum_third"]
    }

    private fun objStylishAnimation() {
        // The delay is 500 ms per form item, so with four items the button and info panel fade in
        // after 2000 ms.
        if (parameter.getJSONObject("form").getBoolean("animation")) {
            Animation.ttbAlphaTranslate(toolbar, 0)
            Animation.bttAlphaTranslate(tvToolbarTitle, 0)

            // Timed to start once the staggered field animations are expected to be underway.
            Animation.alpha(btnProcess, (parameter.getJSONObject("form").getJSONArray("data").length() * 500).toLong())
            Animation.bttAlphaTranslate(linearInfo, (parameter.getJSONObject("form").getJSONArray("data").length() * 500).toLong())
        }
    }

    private fun objStylishOthers() {
        // Applies the rounded white card behind the fields after the same 500 ms per item delay,
        // or at once when animation is off. The first four radius values are 0 and the last four
        // are 50.
        Handler().postDelayed({
            (linearContent.parent as LinearLayout).background = customDrawable.createRadius("#FFFFFF", floatArrayOf(0f, 0f, 0f, 0f, 50f, 50f, 50f, 50f))
        }, if (parameter.getJSONObject("form").getBoolean("animation")) (parameter.getJSONObject("form").getJSONArray("data").length() * 500).toLong() else 0)

        // Tints the info icon with the first colour entry.
        ivInfo.setColorFilter(Color.parseColor(color[0]), PorterDuff.Mode.SRC_ATOP)
    }

    override fun objAction() {
        objActionToolbar()
        objActionBtnProcess()
    }

    private fun objActionToolbar() {
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // Returning true marks every menu click as handled, including items other than the info
        // entry.
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.menuInformation)
                objActionToolbarMenuInformation()

            true
        }
    }

    private fun objActionToolbarMenuInformation() {
        DialogInfo.init(
            this@ActivitiesDynamicForm,
            fonts,
            parameter.getJSONObject("information")
        )
    }

    private fun objActionBtnProcess() {
        // Validates the fields in configuration order, copies named values into requestBody, and
        // sends only if no field was empty.
        btnProcess.setOnClickListener {
            val requestBody: JSONObject = JSONObject()
            var isRequested: Boolean = true

            // Stops at the first empty field, including fields nested in a container
            loop@ for (i in 0 until parameter.getJSONObject("form").getJSONArray("data").length()) {
                val formParameter: JSONObject = parameter.getJSONObject("form").getJSONArray("data").getJSONObject(i)

                // A container is not a field itself; only its children in form.data are checked
                // and added.
                if (formParameter.getString("type") == "container") {
                    for (ii in 0 until formParameter.getJSONObject("form").getJSONArray("data").length()) {
                        val formParameter2: JSONObject = formParameter.getJSONObject("form").getJSONArray("data").getJSONObject(ii)

                        // The Snackbar shows the message that Form.getMsgEmpty builds from the
                        // field and the screen configuration.
                        if (Form.isEmpty(this, formParameter2)) {
                            val msg = Form.getMsgEmpty(formParameter2, parameter)
                            Snackbar.make(background, msg, Snackbar.LENGTH_LONG).show()

                            // The labelled break leaves both loops, so fields after the empty one
                            // are neither checked nor added.
                            isRequested = false
                            break@loop
                        } else
                            addRequest(requestBody, formParameter2)
                    }
                } else {
                    // Top-level fields use the same empty check and message as children inside a
                    // container.
                    if (Form.isEmpty(this, formParameter)) {
                        val msg = Form.getMsgEmpty(formParameter, parameter)
                        Snackbar.make(background, msg, Snackbar.LENGTH_LONG).show()

                        isRequested = false
                        break
                    } else
                        addRequest(requestBody, formParameter)
                }
            }

            // Only a form that passed the checks (and so is sent) leaves its values in the history.
            if (isRequested) HistoryTransaction.save(this, parameter, requestBody)
            // Copies each "form" key whose string value neither starts with "[" nor ends with "]".
            // For example, "data" (an array) is skipped, "action" is copied as text, and the
            // boolean "animation" is copied as "true". This runs after the history save, and a
            // field named like one of these keys is overwritten, because the later put wins.
            for (key in parameter.getJSONObject("form").keys()) {
                val param: String = parameter.getJSONObject("form").getString(key)
                // Both checks must fail for a key to be copied, so a value with only one bracket
                // is also left out.
                if (!param.startsWith("[") && !param.endsWith("]")) {
                    if (requestBody.isNull("form"))
                        requestBody.put("form", JSONObject().put(key, parameter.getJSONObject("form").getString(key)))
                    else
                        requestBody.getJSONObject("form").put(key, parameter.getJSONObject("form").getString(key))
                }
            }

            // The body is still assembled when a field is empty; only the send is skipped.
            if (isRequested)
                request(requestBody)
        }
    }

    /**
     * Fields without a "name" are left out. The "form" object is created on the first named field
     * and extended after that.
     */
    private fun addRequest(requestBody: JSONObject, formParameter: JSONObject) {
        if (!formParameter.isNull("name")) {
            if (requestBody.isNull("form"))
                // Passing a null value to JSONObject.put removes the key, so a name missing from
                // mapFormInput leaves no entry.
                requestBody.put("form", JSONObject().put(formParameter.getString("name"), mapFormInput[formParameter.getString("name")]))
            else
                requestBody.getJSONObject("form").put(formParameter.getString("name"), mapFormInput[formParameter.getString("name")])
        }
    }

    /**
     * The loading dialog is shown before sending and dismissed when the listener receives a reply.
     */
    private fun request(requestBody: JSONObject) {
        loading.show()

        // Both helpers are given the same request body before it is sent.
        App.set(this@ActivitiesDynamicForm, requestBody)
        Device.set(this@ActivitiesDynamicForm, requestBody)

        Request.init(this@ActivitiesDynamicForm, requestBody, object : AnyListener {
            override fun result(vararg elementData: Any?) {
                loading.dismiss()

                try {
                    // The first listener element is expected to be the response text; text that is
                    // not valid JSON takes the generic error dialog below.
                    val responseObject: JSONObject = JSONObject(elementData[0] as String)

                    // Any status other than "success" shows a dialog built from the server's own
                    // response.
                    if (responseObject.getString("status") == "success")
                        onRequest(requestBody, responseObject)
                    else
                        DialogMessage.show(this@ActivitiesDynamicForm, DialogMessage.getOptions(this@ActivitiesDynamicForm, responseObject) ,null)
                } catch (e: JSONException) {
                    // Only JSONException is handled here; other exceptions raised in onRequest,
                    // such as an unknown class name, are not caught by this block.
                    DialogMessage.show(this@ActivitiesDynamicForm, DialogMessage.getError(this@ActivitiesDynamicForm) ,null)
                }
            }
        }).send(Configurations.init(this@ActivitiesDynamicForm).url, parameter.getString("timeout"))
    }

    private fun onRequest(requestBody: JSONObject, responseObject: JSONObject) {
        // The class name is the package prefix joined with form.action. For example, "v3.Foo"
        // loads com.garranex.manis.mobile.payment.v3.Foo.
        val classTemp: Class<*> = Class.forName("com.garranex.manis.mobile.payment." + parameter.getJSONObject("form").getString("action"))

        // When the filter is on, the next screen opens only after the user picks in the Filter
        // dialog. The response must then hold options.filter, because the selection is written
        // into it.
        if (parameter.getJSONObject("form").getJSONObject("filter").getBoolean("status")) {
            val objects: HashMap<String, Any> = HashMap()
            objects["colors"] = color
            objects["fonts"] = fonts
            objects["parameter"] = parameter

            Filter.init(this, objects).show(responseObject, object : AnyListener {
                override fun result(vararg elementData: Any?) {
                    // The choice is stored in the response before it is turned into text for the
                    // next activity.
                    responseObject.getJSONObject("options").getJSONObject("filter").put("selected", elementData[0])

                    // Passes on the request body, the response and the original "data" extra, each
                    // as a JSON string.
                    startActivity(
                        Intent(this@ActivitiesDynamicForm, classTemp)
                            .putExtra("request", requestBody.toString())
                            .putExtra("response", responseObject.toString())
                            .putExtra("data", data.toString())
                    )
                    overridePendingTransition(R.anim.all_in, R.anim.all_out)
                }
            })
        } else {
            startActivity(
                Intent(this@ActivitiesDynamicForm, classTemp)
                    .putExtra("request", requestBody.toString())
                    .putExtra("response", responseObject.toString())
                    .putExtra("data", data.toString())
            )
            overridePendingTransition(R.anim.all_in, R.anim.all_out)
        }
    }

    fun popupMenuContacts() {
        Log.d(className, "popupMenuContacts")

        // Before Marshmallow the contacts permission is granted at install time, so the picker
        // opens straight away.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), Constants.RC_Read_Contacts)
            else {
                // The permission request and the picker share one request code; onActivityResult
                // tells them apart only by resultCode and data.
                startActivityForResult(Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE), Constants.RC_Read_Contacts)
                overridePendingTransition(R.anim.all_in, R.anim.all_out)
            }
        } else {
            startActivityForResult(Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE), Constants.RC_Read_Contacts)
            overridePendingTransition(R.anim.all_in, R.anim.all_out)
        }
    }

    fun popupMenuScanner() {}

    fun popupMenuVoice() {
        // Asks for free-form speech with the "in-ID" language tag and at most one result.
        val speechIntent: Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "in-ID")
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "in-ID")
        speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)

        // Shows a toast instead when no installed app can handle speech recognition.
        if (speechIntent.resolveActivity(packageManager) != null)
            startActivityForResult(speechIntent, Constants.RC_Speech_To_Text)
        else
            Toast.makeText(applicationContext, getString(R.string.Message_Voice_Not_Supported), Toast.LENGTH_SHORT).show()
    }

    /**
     * Expects parameter to contain a "formOptions" block with "position", and also "subPosition"
     * when isUsingContainer is true.
     */
    fun setFormContent(result: String) {
        val options: JSONObject = parameter.getJSONObject("formOptions")

        // With the container flag, for example position 2 and subPosition 1, the text goes into
        // the second child of the third row of linearContent; otherwise it goes into the third row
        // directly.
        if (!options.isNull("isUsingContainer") && options.getBoolean("isUsingContainer"))
            (linearContent.getChildAt(options.getInt("position"))as LinearLayout).getChildAt(options.getInt("subPosition")).findViewById<EditText>(R.id.etInput).setText(result)
        else
            linearContent.getChildAt(options.getInt("position")).findViewById<EditText>(R.id.etInput).setText(result)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Constants.RC_Read_Contacts && resultCode == Activity.RESULT_OK && data != null) {
            // Reads the Phone.NUMBER column of the first row of the picked contact's data.
            val phoneCursor: Cursor = application.contentResolver.query(data.data!!, null, null, null, null)!!
            if (phoneCursor.moveToFirst()) {
                val phoneNum = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                // Order matters, because "+" is removed before the leading "62" is matched. For
                // example, "+62 811-000 (9)" becomes "+62811-000(9)", then "62811000(9)", then
                // "0811000(9)", and finally "0811000". A number that starts with "(62" keeps its
                // 62 because the brackets are removed only after the match.
                setFormContent(
                    phoneNum.replace(" ", "")
                        .replace("-", "")
                        .replace("+", "")
                        .replace(Regex("^62"), "0")
                        .replace("(", "")
                        .replace(")", "")
                )
            }
        } else if (requestCode == Constants.RC_Speech_To_Text && resultCode == Activity.RESULT_OK && data != null) {
            val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Only the first match is used, with spaces removed, so "12 34 56" becomes "123456".
            setFormContent(matches!![0].replace(" ", ""))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Hands the outcome to Permissions with the default action for both slots; the listener
        // maps the resulting code.
        Permissions.init(this@ActivitiesDynamicForm, requestCode, arrayOf(*permissions), grantResults, intArrayOf(Constants.Permission_Action_Default, Constants.Permission_Action_Default), object : AnyListener {
            override fun result(vararg elementData: Any?) {
                when (elementData[0] as Int) {
                    22 -> {}
                }
            }
        })
    }

    /**
     * Closing the screen always finishes it with the home transition, both from the toolbar arrow
     * and from the system back action.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
