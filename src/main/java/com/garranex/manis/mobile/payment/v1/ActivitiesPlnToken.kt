/*
 * Shows a customer's identity number and name from the previous screen's response, lets the user
 * pick a nominal or an unsold item from lists in that response, and submits the choice. onCreate
 * must read the intent extras first, because the toolbar, form, styling and button steps all read
 * jsonMParameter, className and jsonMenuResponse. A pick from a popup list is stored as the text
 * and tag of tvNominal or tvUnsold. btnProcess reads those tags, fills jsonMenuRequest using this
 * screen's form config and sends it. A success reply whose action is known opens the next screen,
 * and any other reply shows a popup.
 */
package com.garranex.manis.mobile.payment.v1

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesDynamicFormSelect
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request

import org.json.JSONException
import org.json.JSONObject

class ActivitiesPlnToken: ActivitiesMaster(), View.OnClickListener {

  companion object {
    /**
     * Both are set in objectsDeclaration on every create and shared by all instances; nothing in
     * this class sets isActive back to false.
     */
    lateinit var activities: AppCompatActivity
    var isActive: Boolean = false
  }

  /**
   * Parsed "data" extra, passed on unchanged as the "data" extra of the next screen in onRequest.
   */
  lateinit var data: JSONObject
  /**
   * Parsed "request" extra; btnProcess adds its keys to this same object, so a second submit
   * overwrites the keys of the first.
   */
  lateinit var jsonMenuRequest: JSONObject

  lateinit var className: String


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activities_pln_token)

    // Must run before objectsStylish, which reads className and the colors from the jsonMParameter
    // set here.
    objectsDefault()
    objectsStylish()
    objectsAction()
  }

  private fun startProgressBar() {
    findViewById<FrameLayout>(R.id.frameStepper).visibility = View.GONE
    findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.VISIBLE
    // Rebuilds the animation when the view has none, so start() below always has one to act on.
    if (findViewById<ImageView>(R.id.ivProgressBar).animation == null) objectsDefaultProgressBar()
    findViewById<ImageView>(R.id.ivProgressBar).animation.start()
  }

  private fun stopProgressBar() {
    findViewById<FrameLayout>(R.id.frameStepper).visibility = View.VISIBLE
    findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.GONE
    // Called only from the request callback, after startProgressBar has made sure an animation
    // exists.
    findViewById<ImageView>(R.id.ivProgressBar).animation.cancel()
  }

  private fun objectsDefault() {
    objectsDefaultJson()
    objectsDefaultToolbar()
    objectsDefaultStepper()
    objectsDefaultProgressBar()
    objectsDefaultDescription()
    objectsDefaultForm()
  }

  private fun objectsDeclaration() {
    isActive = true
    activities = this
    // Prefix of this screen's keys in jsonMParameter, e.g. "act_plntoken"
    className = this.javaClass.simpleName.lowercase().replace("activities", "act_")
    jsonMParameter.put("className", className)
    objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
  }

  private fun objectsDefaultJson() {
    val _data = intent.getStringExtra("data")
    // All three extras must be present; a missing one makes !! throw, and bad JSON makes the
    // constructor throw, so the screen fails in onCreate.
    data = JSONObject(_data!!)
    jsonMParameter = JSONObject(data.getString("mParameter"))
    val request = intent.getStringExtra("request")
    jsonMenuRequest = JSONObject(request!!)
    val response = intent.getStringExtra("response")
    jsonMenuResponse = JSONObject(response!!)
    // Runs after jsonMParameter is replaced, because it writes className into that object and
    // hands it to ObjectsDefaults.
    objectsDeclaration()
  }

  private fun objectsDefaultToolbar() = objectsDefaults.toolbar(
    findViewById(R.id.toolbar),
    findViewById(R.id.toolbarTitle),
    findViewById(R.id.toolbarSubTitle)
  )

  private fun objectsDefaultStepper() = objectsDefaults.Stepper(findViewById(R.id.frameStepper))

  private fun objectsDefaultProgressBar() {
    // Slides the bar 80.3 pixels to the right in 300 ms, restarting without end until
    // stopProgressBar cancels it.
    val animation = TranslateAnimation(0f,80.3f,0f,0f)
    animation.duration = 300
    animation.repeatCount = Animation.INFINITE
    findViewById<ImageView>(R.id.ivProgressBar).animation = animation
  }

  private fun objectsDefaultDescription() = objectsDefaults.Description(findViewById(R.id.tvDescription))

  private fun objectsDefaultForm() {
    // getString and getJSONArray throw when a key is missing, and nothing here catches it, so the
    // response must carry "nomor", "nama" and "unsold".
    findViewById<TextView>(R.id.tvIdentityValue).text = jsonMenuResponse.getString("nomor")
    findViewById<TextView>(R.id.tvIdentityTitle).text = jsonMParameter.getString("${className}_identity")
    findViewById<TextView>(R.id.tvNameValue).text = jsonMenuResponse.getString("nama")
    findViewById<TextView>(R.id.tvNameTitle).text = jsonMParameter.getString("${className}_name")
    // This visibility later decides which pick btnProcess asks for: an empty unsold list hides the
    // frame, so a nominal is then required.
    if (jsonMenuResponse.getJSONArray("unsold").length() == 0) {
        findViewById<FrameLayout>(R.id.frameUnsold).visibility = View.GONE
    }
  }

  private fun objectsStylish() {
    // statusBarColor exists only from API 21, so older devices keep the default bar color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.statusBarColor = Color.parseColor(
      color[2]
    )

    objectsStylishBackground()
    objectsStylishToolbar()
    objectsStylishForm()
    objectsStylishOthers()
  }

  private fun objectsStylishBackground() = objectsDefaults.background(findViewById(R.id.background))

  private fun objectsStylishToolbar() {
    findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
    findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[2]
    findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[2]
    findViewById<TextView>(R.id.tvDescription).typeface = fontContinuum[2]
  }

  private fun objectsStylishForm() {
    findViewById<TextView>(R.id.tvNameValue).typeface = fontContinuum[2]
    findViewById<TextView>(R.id.tvNameTitle).typeface = fontContinuum[2]
    findViewById<TextView>(R.id.tvIdentityValue).typeface = fontContinuum[2]
    findViewById<TextView>(R.id.tvIdentityTitle).typeface = fontContinuum[2]
    findViewById<TextView>(R.id.tvNominal).typeface = fontContinuum[2]
    findViewById<TextView>(R.id.tvUnsold).typeface = fontContinuum[2]
  }

  private fun objectsStylishOthers() {
    val backgroundButton = jsonMParameter.getString("${className}_action_background")
    // The value "default" uses color[0]; any other value goes to Color.parseColor, which throws on
    // a string it cannot parse.
    if (backgroundButton == "default") findViewById<Button>(R.id.btnSimpan).setBackgroundColor(
      Color.parseColor(color[0])
    ) else findViewById<Button>(R.id.btnSimpan).setBackgroundColor(Color.parseColor(backgroundButton))
    findViewById<Button>(R.id.btnSimpan).setTextColor(
      Color.parseColor(
        jsonMParameter.getString(
          "${className}_action_text_color"
        )
      )
    )
  }

  private fun objectsAction() {
    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    findViewById<FrameLayout>(R.id.frameNominal).setOnClickListener(this)
    findViewById<FrameLayout>(R.id.frameUnsold).setOnClickListener(this)
    findViewById<Button>(R.id.btnSimpan).setOnClickListener(this)
  }

  override fun onClick(view: View?) {
    when(view) {
      // Each case compares the clicked view with the view found by id. The type argument chooses
      // which array of jsonMenuResponse fills the list and which field gets the pick.
      findViewById<FrameLayout>(R.id.frameNominal) -> frameNominal(findViewById<TextView>(R.id.tvNominal).hint.toString(),"nominal")
      findViewById<FrameLayout>(R.id.frameUnsold) -> frameNominal(findViewById<TextView>(R.id.tvNominal).hint.toString(),"unsold")
      findViewById<Button>(R.id.btnSimpan) -> btnProcess()
    }
  }

  @SuppressLint("InflateParams")
  private fun frameNominal(title: String, type: String) {
    val builder = AlertDialog.Builder(this)
    // Inflated with no parent because the dialog, not a layout, hosts the view.
    val customView = LayoutInflater.from(applicationContext).inflate(R.layout.activities_dynamic_form_select, null)
    val frameHeader = customView.findViewById<FrameLayout>(R.id.frameHeader)
    val modalTitle = customView.findViewById<TextView>(R.id.tvTitle)
    val modalClose = customView.findViewById<ImageView>(R.id.ivClose)
    val list = customView.findViewById<ListView>(R.id.listItem)
    frameHeader.setBackgroundColor(Color.parseColor(color[0]))
    modalTitle.text = title
    modalTitle.typeface = fontContinuum[2]
    builder.setView(customView)
    val dialog = builder.create()
    // A transparent window lets only the custom layout's own background show.
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // Outside touches do not close the dialog; only ivClose or picking an item does.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
    list.divider = null
    // Each item gives back "title", which is shown, and "content", which is kept as the tag that
    // btnProcess sends.
    list.adapter = AdapterActivitiesDynamicFormSelect(applicationContext, jsonMenuResponse.getJSONArray(type), object: AdapterListener {
      override fun result(result: JSONObject) {
        dialog.dismiss()
        // Any type other than "nominal" writes to the unsold field.
        if (type == "nominal") {
            findViewById<TextView>(R.id.tvNominal).text = result.getString("title")
            findViewById<TextView>(R.id.tvNominal).tag = result.getString("content")
        } else {
            findViewById<TextView>(R.id.tvUnsold).text = result.getString("title")
            findViewById<TextView>(R.id.tvUnsold).tag = result.getString("content")
        }
      }
    })
    modalClose.setOnClickListener { dialog.dismiss() }
  }

  private fun btnProcess() {
    // Form config keys read below are emsg_select, action, service, type, container and an
    // optional transaction.
    val _form = jsonMParameter.getJSONObject("${className}_form")
    // Nominal must be picked only when the unsold frame is hidden; if unsold items exist, the
    // unsold check below applies instead. The tags start empty in the layout until a choice is made.
    if (findViewById<TextView>(R.id.tvNominal).tag.toString().isEmpty() && findViewById<FrameLayout>(R.id.frameUnsold).visibility == View.GONE) {
      // The message is the field's current text plus the config's emsg_select text.
      Toast.makeText(this, "${findViewById<TextView>(R.id.tvNominal).text} ${_form.getString("emsg_select")}", Toast.LENGTH_SHORT).show()
      return
    }
    if (findViewById<TextView>(R.id.tvUnsold).tag.toString().isEmpty() && findViewById<FrameLayout>(R.id.frameUnsold).visibility == View.VISIBLE) {
      Toast.makeText(this, "${findViewById<TextView>(R.id.tvUnsold).text} ${_form.getString("emsg_select")}", Toast.LENGTH_SHORT).show()
      return
    }
    jsonMenuRequest.put("action", _form.getString("action"))
    jsonMenuRequest.put("service", _form.getString("service"))
    jsonMenuRequest.put("type", _form.getString("type"))
    // Added only when the key exists and is not JSON null.
    if (!_form.isNull("transaction")) jsonMenuRequest.put("transaction", _form.getString("transaction"))
    val customer = JSONObject()
    // Copies only the fields that are present and not null; getString turns a number into its
    // string form.
    arrayOf("nomor", "nama", "tarif", "daya").forEach { key ->
      if (!jsonMenuResponse.isNull(key)) customer.put(key, jsonMenuResponse.getString(key))
    }
    jsonMenuRequest.put("customer", customer)
    val container = JSONObject()
    container.put("nominal", findViewById<TextView>(R.id.tvNominal).tag.toString())
    container.put("unsold", findViewById<TextView>(R.id.tvUnsold).tag.toString())
    // The key name comes from the config: with container "data" the request gets
    // {"data":{"nominal":"…","unsold":""}}, and a field never picked is sent as an empty string.
    jsonMenuRequest.put(_form.getString("container"), container)
    request(jsonMenuRequest)
  }

  private fun request(request: JSONObject) {
    // The stepper is hidden while waiting; the callback stops the bar first, before it parses
    // anything.
    startProgressBar()
    Request.init(this, request, object : RequestListener {
      override fun result(result: String) {
        stopProgressBar()
        Log.d(className, "request $request")
        Log.d(className, "result $result")
        try {
          val objResult = JSONObject(result)
          // Any status other than "success" must carry icon, title and subtitle; a missing key
          // raises JSONException, which the catch below handles.
          when (objResult.getString("status")) {
            "success" -> {
              onRequest(request, objResult)
            }
            else -> {
              PopupMessage.init(this@ActivitiesPlnToken, fontContinuum[2]!!).show(buildPopupMessage(
                null, objResult.getString("icon"), objResult.getString("title"), objResult.getString("subtitle")
              ), null)
            }
          }
        } catch (e: JSONException) {
          // A reply that is not valid JSON, or lacks a needed key, is logged to Crashlytics and
          // shown with a popup built from jsonMParameter.
          Crashlytics.log(Log.ERROR, className, e.message)
          PopupMessage.init(this@ActivitiesPlnToken, fontContinuum[2]!!).show(buildPopupMessage(jsonMParameter), null)
        }
      }
    }).send(Configurations(this).url, jsonMParameter.getInt("timeout"))
  }

  private fun onRequest(request: JSONObject, responseMessage: JSONObject) {
    // This local intent hides the companion's activities field inside this method.
    val activities: Intent = Intent()
    // The action comes from the sent request, which btnProcess filled from the form config, and
    // not from the reply.
    val action = request.getString("action")
    activities.putExtra("data", data.toString())
    activities.putExtra("request", request.toString())
    activities.putExtra("response", responseMessage.toString())
    when (action) {
      "ActivitiesInformation" -> activities.setClass(this, ActivitiesInformation::class.java)
      "message" -> Toast.makeText(applicationContext,responseMessage.getString("message"),Toast.LENGTH_SHORT).show()
    }
    // Only an intent that has a target class is started, so "message" and unknown actions
    // open no screen.
    if (activities.component != null) {
      startActivity(activities)
      overridePendingTransition(R.anim.all_in, R.anim.all_out)
    }
  }

  override fun onBackPressed() {
    // finish is called first, so the home transition applies to this screen closing.
    finish()
    overridePendingTransition(R.anim.home_in, R.anim.home_out)
  }

}
