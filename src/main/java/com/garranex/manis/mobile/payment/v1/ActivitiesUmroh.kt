/*
 * Shows a list of umroh packages taken from the launching intent, lets the user pick a room-price
 * category in a bottom sheet, collects contact details in a dialog, and posts a save request.
 * onCreate parses the intent extras, builds the list, applies colours and fonts, and wires back
 * navigation, in that order, because the styling steps read objectsDefaults, which is only built
 * while parsing. A tap on a list item runs objectsDefaultListItemDetail, then register, then
 * request, and one JSONObject is passed along and filled in at each step. Shared fields such as
 * jsonMParameter, color, fontContinuum and customDrawable supply request settings and theming to
 * every step.
 */
package com.garranex.manis.mobile.payment.v1

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.crashlytics.android.Crashlytics
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesUmroh
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device

import kotlinx.android.synthetic.main.activities_umroh.*

import org.json.JSONException
import org.json.JSONObject

class ActivitiesUmroh : ActivitiesMaster() {

    /**
     * Derived from the runtime class name; used as the log tag and sent as "className" inside
     * jsonMParameter.
     */
    lateinit var className: String
    /**
     * Parsed from the "data" intent extra; its "mParameter" entry is itself a JSON string that is
     * parsed a second time.
     */
    lateinit var data: JSONObject

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var activities: AppCompatActivity
        var isActive = false
    }

    /**
     * The order matters: objectsDefault must run first, because objectsStylish uses
     * objectsDefaults, color and fontContinuum.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_umroh)
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * objectsDefaultJson runs first because the list step reads jsonMenuResponse, which it
     * assigns.
     */
    private fun objectsDefault() {
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultListItem()
        objectsDefaultOthers()
    }

    private fun objectsDeclaration() {
        // For example, "ActivitiesUmroh" lowercases to "activitiesumroh" and the replace turns it
        // into "act_umroh".
        className = javaClass.simpleName.toLowerCase().replace("activities", "act_")
        // Must run after jsonMParameter is parsed, so ObjectsDefaults receives parameters that
        // already contain className.
        jsonMParameter.put("className", className)
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
    }

    private fun objectsDefaultJson() {
        // A missing or malformed "data" or "response" extra makes onCreate throw, because nothing
        // here catches the error.
        data = JSONObject(intent.getStringExtra("data"))
        jsonMParameter = JSONObject(data.getString("mParameter"))
        jsonMenuResponse = JSONObject(intent.getStringExtra("response"))
        objectsDeclaration()
    }

    private fun objectsDefaultToolbar() {
        toolbar.setNavigationIcon(R.mipmap.icon_arrow_back)
        // A zero inset keeps the toolbar title right next to the back icon.
        toolbar.setContentInsetStartWithNavigation(0)
    }

    private fun objectsDefaultOthers() {
    }

    private fun objectsDefaultListItem() {
        // This local shadows the data field; it is the "data" array of package objects from the
        // menu response.
        val data = jsonMenuResponse.getJSONArray("data")
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rvListItem.layoutManager = layoutManager
        // The adapter hands back the JSONObject of the tapped row, and that object is used to fill
        // the detail sheet.
        rvListItem.adapter = AdapterActivitiesUmroh(this, data, object : AdapterListener {
            override fun result(result: JSONObject) {
                objectsDefaultListItemDetail(result)
            }
        })
    }

    /**
     * Builds a new bottom sheet on each tap, and the sheet keeps a reference to result so the
     * chosen price can be read later.
     */
    private fun objectsDefaultListItemDetail(result: JSONObject) {
        val bottomSheetDialog = BottomSheetDialog(this)
        val layoutInflater = LayoutInflater.from(this)
        val view = layoutInflater.inflate(R.layout.activities_umroh_detail, null, false)

        val tvTitle = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
        val tvAirline = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvAirline)
        val tvHotelMekkah = view.findViewById<TextView>(R.id.tvHotelMekkah)
        val tvHotelMadinah = view.findViewById<TextView>(R.id.tvHotelMadinah)
        val tvPrice = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvPrice)
        val rgPrice = view.findViewById<RadioGroup>(R.id.rgPrice)
        val rbPriceSingle = view.findViewById<RadioButton>(R.id.rbPriceSingle)
        val rbPriceDouble = view.findViewById<RadioButton>(R.id.rbPriceDouble)
        val rbPriceTriple = view.findViewById<RadioButton>(R.id.rbPriceTriple)
        val rbPriceQuad = view.findViewById<RadioButton>(R.id.rbPriceQuad)
        val btnRegister = view.findViewById<Button>(com.garranex.manis.mobile.payment.arba.R.id.btnRegister)

        // Each getString throws JSONException if its key is absent, and this method does not catch
        // it.
        tvTitle.text = result.getString("title")
        tvAirline.text = result.getString("flight")
        tvHotelMekkah.text = result.getString("hotel_mekkah")
        tvHotelMadinah.text = result.getString("hotel_madinah")
        // The radio buttons show the "price_*" display strings, but the price that is submitted is
        // read later from the "p_<tag>" keys.
        rbPriceSingle.text = result.getString("price_single")
        rbPriceDouble.text = result.getString("price_double")
        rbPriceTriple.text = result.getString("price_triple")
        rbPriceQuad.text = result.getString("price_fourfold")

        // Index 0 of fontContinuum is used for headings and index 2 for body text, the same split
        // as the toolbar and the register dialog.
        tvTitle.typeface = fontContinuum[0]
        tvAirline.typeface = fontContinuum[2]
        tvHotelMekkah.typeface = fontContinuum[2]
        tvHotelMadinah.typeface = fontContinuum[2]
        tvPrice.typeface = fontContinuum[2]
        rbPriceSingle.typeface = fontContinuum[2]
        rbPriceDouble.typeface = fontContinuum[2]
        rbPriceTriple.typeface = fontContinuum[2]
        rbPriceQuad.typeface = fontContinuum[2]
        // The background property setter is used from API 16 up, and older devices fall back to
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            btnRegister.background = customDrawable.buttonWithRadius(color[0], color[1])
        } else {
            btnRegister.setBackgroundDrawable(
                customDrawable.buttonWithRadius(
                    color[0],
                    color[1]
                )
            )
        }

        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
        btnRegister.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An id of -1 means no price button is checked, so a toast is shown and the sheet
                // stays open.
                if (rgPrice.checkedRadioButtonId == -1) {
                    Toast.makeText(applicationContext, "Harga belum dipilih", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    var category: String
                    var price: String
                    bottomSheetDialog.dismiss()
                    // A button with tag T gives category T and the price from key "p_T"; the else
                    // branch covers the quad button, the only remaining choice.
                    when (rgPrice.checkedRadioButtonId) {
                        rbPriceSingle.id -> {
                            category = rbPriceSingle.tag.toString()
                            price = result.getString("p_" + rbPriceSingle.tag)
                        }
                        rbPriceDouble.id -> {
                            category = rbPriceDouble.tag.toString()
                            price = result.getString("p_" + rbPriceDouble.tag)
                        }
                        rbPriceTriple.id -> {
                            category = rbPriceTriple.tag.toString()
                            price = result.getString("p_" + rbPriceTriple.tag)
                        }
                        else -> {
                            category = rbPriceQuad.tag.toString()
                            price = result.getString("p_" + rbPriceQuad.tag)
                        }
                    }
                    // A fresh object holding title, category and price; register adds the contact
                    // fields and request adds the service fields.
                    val parameter = JSONObject()
                    parameter.put("title", tvTitle.text.toString())
                    parameter.put("category", category)
                    parameter.put("price", price)
                    register(parameter)
                }
            }
        })
    }

    private fun objectsStylish() {
        // statusBarColor exists only from API 21. Color.parseColor throws IllegalArgumentException
        // if color[2] is not a valid colour string.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color[2])
        }
        objectsStylishBackground()
        objectsStylishToolbar()
    }

    private fun objectsStylishBackground() {
        objectsDefaults.background(background)
    }

    private fun objectsStylishToolbar() {
        toolbar.setBackgroundColor(Color.parseColor(color[0]))
        toolbarTitle.typeface = fontContinuum[0]
    }

    private fun objectsAction() {
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
    }

    /**
     * finish runs before overridePendingTransition so the custom exit animation applies to this
     * closing activity.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }

    /**
     * Shows a form dialog titled with the package name, and the price choice travels inside
     * parameter.
     */
    private fun register(parameter: JSONObject) {
        val builder = AlertDialog.Builder(this)
        val layoutInflater = LayoutInflater.from(this)
        val view = layoutInflater.inflate(R.layout.activities_umroh_register, null, false)

        val etNama = view.findViewById<EditText>(com.garranex.manis.mobile.payment.arba.R.id.etNama)
        val etPhone = view.findViewById<EditText>(com.garranex.manis.mobile.payment.arba.R.id.etPhone)
        val etAlamat = view.findViewById<EditText>(R.id.etAlamat)
        val etEmail = view.findViewById<EditText>(com.garranex.manis.mobile.payment.arba.R.id.etEmail)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            etNama.background = customDrawable.EditTextDrawable(color[0], "#B2B2B2")
            etPhone.background = customDrawable.EditTextDrawable(color[0], "#B2B2B2")
            etAlamat.background = customDrawable.EditTextDrawable(color[0], "#B2B2B2")
            etEmail.background = customDrawable.EditTextDrawable(color[0], "#B2B2B2")
        } else {
            etNama.setBackgroundDrawable(customDrawable.EditTextDrawable(color[0], "#B2B2B2"))
            etPhone.setBackgroundDrawable(customDrawable.EditTextDrawable(color[0], "#B2B2B2"))
            etAlamat.setBackgroundDrawable(customDrawable.EditTextDrawable(color[0], "#B2B2B2"))
            etEmail.setBackgroundDrawable(customDrawable.EditTextDrawable(color[0], "#B2B2B2"))
        }
        etNama.typeface = fontContinuum[2]
        etPhone.typeface = fontContinuum[2]
        etAlamat.typeface = fontContinuum[2]
        etEmail.typeface = fontContinuum[2]

        builder.setView(view)
        // The empty handlers only make the dialog create its buttons; the real listeners are
        // attached after show.
        builder.setNegativeButton("BATAL") { dialog, which -> }
        builder.setPositiveButton("OK") { dialog, which -> }

        val alertDialog = builder.create()
        alertDialog.setTitle(parameter.getString("title"))
        alertDialog.show()
        // getButton gives a usable button only after show. Replacing the default listener stops
        // the dialog from closing by itself, so validation can keep it open.
        alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE)
            .setOnClickListener { alertDialog.dismiss() }
        alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The fields are checked in order and only the first empty one is reported; text
                // made only of spaces still counts as filled.
                if (etNama.text.length == 0) {
                    Toast.makeText(applicationContext, "Nama belum diisi", Toast.LENGTH_SHORT)
                        .show()
                } else if (etPhone.text.length == 0) {
                    Toast.makeText(applicationContext, "Nomor belum diisi", Toast.LENGTH_SHORT)
                        .show()
                } else if (etAlamat.text.length == 0) {
                    Toast.makeText(applicationContext, "Alamat belum diisi", Toast.LENGTH_SHORT)
                        .show()
                } else if (etEmail.text.length == 0) {
                    Toast.makeText(applicationContext, "Email belum diisi", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    alertDialog.dismiss()
                    // The same parameter object is changed in place, so it now holds title,
                    // category, price, service, type and the four contact fields.
                    parameter.put("service", "umroh")
                    parameter.put("type", "save")
                    parameter.put("name", etNama.text.toString())
                    parameter.put("phone", etPhone.text.toString())
                    parameter.put("address", etAlamat.text.toString())
                    parameter.put("email", etEmail.text.toString())
                    request(parameter)
                }
            }
        })
    }

    /**
     * parameter is passed to Device.set and AppVersion before the request is built, then sent as
     * the request data.
     */
    private fun request(parameter: JSONObject) {
        Device.set(this, parameter)
        AppVersion(this, parameter)

        val request = Request.init(applicationContext, parameter, object : RequestListener {
            override fun result(result: String) {
                Log.d(className, "request $parameter")
                Log.d(className, "response $result")
                try {
                    val data = JSONObject(result)
                    // Both branches show the server's "message", so status only chooses between
                    // two identical toasts.
                    if (data.getString("status") == "success") {
                        Toast.makeText(applicationContext, data.getString("message"), Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Toast.makeText(applicationContext, data.getString("message"), Toast.LENGTH_SHORT)
                            .show()
                    }
                } catch (e: JSONException) {
                    // A reply that is not JSON, or lacks "status" or "message", is logged to
                    // Crashlytics and the user sees no toast.
                    Crashlytics.log(android.util.Log.ERROR, className, e.message)
                }
            }
        })
        // The URL comes from Configurations and the timeout from the "timeout" int in
        // jsonMParameter; getInt throws if that key is missing.
        request.send(Configurations.init(this).url, jsonMParameter.getInt("timeout"))
    }
}
