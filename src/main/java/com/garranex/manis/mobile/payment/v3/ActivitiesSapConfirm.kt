/*
 * Shows a read-only summary of a shipment order (pickup, destination, item, insurance and total
 * postage), then submits it once a PIN is entered and opens the finish screen. onCreate runs
 * objCall, which goes through declaration, defaults, styling and actions in that order. That order
 * means the parsed parameter section, the timeout and the loading dialog exist before the form and
 * network code read them. The displayed order comes from the "request" intent extra merged over a
 * saved confirmation, and its price from the "postage" extra. objActionBtnNext opens the PIN
 * screen; its result triggers request, whose listener calls onRequest on success or shows a
 * Snackbar otherwise.
 */
package com.garranex.manis.mobile.payment.v3

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.Snackbar
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.helpers.Constants
import com.garranex.manis.mobile.payment.v3.dialog.DialogLoading
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.helpers.Stylers
import com.garranex.manis.mobile.payment.v3.information.App
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.v3.network.Request
import java.text.NumberFormat
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class ActivitiesSapConfirm : ActivitiesMaster() {

    /**
     * Strips "Activities" from the simple class name, giving "ActSapConfirm", the key of this
     * screen's own section inside the mParameter JSON.
     */
    override var className = javaClass.simpleName.replace("Activities", "Act")
    override var parameter = JSONObject()
    /**
     * Holds the whole mParameter document, so the PIN screen can receive every section while
     * parameter keeps only this screen's part.
     */
    lateinit var parameterSource : JSONObject
    /**
     * Holds the merged order fields shown in the form, which are later sent under the "sap" key
     * once the PIN is confirmed.
     */
    var request = JSONObject()
    var postage = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activities_sap_confirm)
        objCall()
    }

    override fun objCall() {
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
        objDeclarationInit()
        objDeclarationParameter()
        objDeclarationHelpers()
    }

    override fun objDeclarationInit() {
        isActive = true
        activities = this
    }

    override fun objDeclarationParameter() {
        // mParameter is reparsed from the intent each time it is read; a missing className key
        // makes getJSONObject throw, and the screen does not finish opening.
        parameterSource = JSONObject(mParameter)
        parameter = parameterSource.getJSONObject(className)
    }

    override fun objDeclarationHelpers() {
        // The timeout string must be numeric because toLong throws otherwise; request later passes
        // the same value on as a string.
        loading = DialogLoading(this, "#FFFFFF", parameter.getString("timeout").toLong())
    }

    override fun objDefault() {
        objDefaultRequest()
        objDefaultToolbar()
        objDefaultForm()
    }

    // Start from the saved confirmation (if any) and overlay the values of the latest request
    private fun objDefaultRequest()
    {
        request = JSONObject(if (sharedPref["sap_confirmation"].isNullOrEmpty()) intent.getStringExtra("request") else sharedPref["sap_confirmation"])
        val lastData = JSONObject(intent.getStringExtra("request"))

        // Each key of the latest request overwrites the saved one, and getString turns non-string
        // values into text. Example: saved {pickup_name:"B", receiver_name:"A"} plus latest
        // {receiver_name:"C"} gives {pickup_name:"B", receiver_name:"C"}.
        val keys = lastData.keys()
        while (keys.hasNext())
        {
            val key = keys.next()
            request.put(key, lastData.getString(key))
        }

        // The price lookup in objDefaultForm expects this extra to hold a "price" object keyed by
        // service type code.
        postage = JSONObject(intent.getStringExtra("postage"))
    }

    override fun objDefaultToolbar() {
        findViewById<TextView>(R.id.toolbarTitle).text = parameter.getJSONObject("text").getString("title")

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
        findViewById<Toolbar>(R.id.toolbar).setContentInsetStartWithNavigation(0)
    }

    override fun objDefaultForm() {
        // Uses the default-locale formatter, so grouping and decimal separators follow the device
        // settings.
        val formatter = NumberFormat.getNumberInstance()

        findViewById<TextView>(R.id.tvPickupContact).text = getString(
            R.string.act_sap_confirm_pickup_contact,
            request.getString("pickup_name"),
            request.getString("pickup_phone"),
            request.optString("pickup_email")
        )
        // District names come from shared preferences rather than the request, so they show
        // whatever was last stored there.
        findViewById<TextView>(R.id.tvPickupAddress).text = getString(
            R.string.act_sap_confirm_pickup_address,
            request.getString("pickup_address"),
            sharedPref["sap_delivery_pickup_district_name"],
            request.optString("pickup_postal_code")
        )
        findViewById<TextView>(R.id.tvDestContact).text = getString(
            R.string.act_sap_confirm_destination_contact,
            request.getString("receiver_name"),
            request.getString("receiver_phone"),
            request.optString("receiver_email")
        )
        findViewById<TextView>(R.id.tvDestAddress).text = getString(
            R.string.act_sap_confirm_destination_address,
            request.getString("receiver_address"),
            sharedPref["sap_delivery_destination_district_name"],
            request.optString("receiver_postal_code")
        )
        findViewById<TextView>(R.id.tvItemPacket).text = getString(
            R.string.act_sap_confirm_item_packet,
            request.getString("weight"),
            request.getString("total_item"),
            request.getString("volumetric")
        )
        // Only insurance_flag "2" counts as insured: it picks "Ya" and formats the item and
        // insurance values. Any other flag shows "Tidak" and dashes without parsing those fields.
        findViewById<TextView>(R.id.tvItemInsurance).text = getString(
            R.string.act_sap_confirm_item_insurance,
            if(request.getString("insurance_flag") == "2") "Ya" else "Tidak",
            if(request.getString("insurance_flag") == "2") formatter.format(request.getString("item_value").toDouble()) else "-",
            if(request.getString("insurance_flag") == "2") formatter.format(request.getString("insurance_value").toDouble()) else "-"
        )

        // Total postage is the price listed under the order's service_type_code, plus
        // insurance_value when insured. Example: price {"REG":"15000"}, code "REG", flag "2" and
        // insurance_value "500" give 15500.0, shown as "15,500" in an English locale. An unknown
        // code throws JSONException.
        val postageTmp = if(request.getString("insurance_flag") == "2") postage.getJSONObject("price").getString(request.getString("service_type_code")).toDouble() + request.getString("insurance_value").toDouble() else postage.getJSONObject("price").getString(request.getString("service_type_code")).toDouble()
        val postageFormat = getString(R.string.act_sap_confirm_postage_label, formatter.format(postageTmp))
        // The label is parsed as HTML, using the flagged fromHtml overload from Android N onward
        // and the deprecated one-argument form on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { findViewById<TextView>(R.id.tvPostage).text = Html.fromHtml(postageFormat, Html.FROM_HTML_MODE_LEGACY) } else { @Suppress("DEPRECATION") findViewById<TextView>(R.id.tvPostage).text = Html.fromHtml(postageFormat) }
    }

    override fun objStylish() {
        // color[0] paints the toolbar, color[1] the summary text and color[2] the status bar,
        // which can only be tinted from Lollipop on; the process button uses all three.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.statusBarColor= Color.parseColor(color[2])
        objStylishToolbar()
        objStylishTextColor()
        objStylishForm()
        objStylishFont()
        objStylishAnimation()
    }

    override fun objStylishToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
    }

    private fun objStylishTextColor() {
        findViewById<TextView>(R.id.tvPickupContact).setTextColor(Color.parseColor(color[1]))
        findViewById<TextView>(R.id.tvPickupAddress).setTextColor(Color.parseColor(color[1]))
        findViewById<TextView>(R.id.tvDestContact).setTextColor(Color.parseColor(color[1]))
        findViewById<TextView>(R.id.tvDestAddress).setTextColor(Color.parseColor(color[1]))
        findViewById<TextView>(R.id.tvItemPacket).setTextColor(Color.parseColor(color[1]))
        findViewById<TextView>(R.id.tvItemInsurance).setTextColor(Color.parseColor(color[1]))
    }

    override fun objStylishForm() {
        Stylers.background(
            arrayOf(
                findViewById(R.id.tvPickupContact),
                findViewById(R.id.tvPickupAddress),
                findViewById(R.id.tvDestContact),
                findViewById(R.id.tvDestAddress),
                findViewById(R.id.tvItemPacket),
                findViewById(R.id.tvItemInsurance)
            ),
            "#F5F5F5",
            null
        )
        Stylers.button3D(
            findViewById(R.id.btnProcess),
            intArrayOf(Color.parseColor(color[0]), Color.parseColor(color[1]), Color.parseColor(color[2])),
            floatArrayOf(75f, 75f, 75f, 75f, 75f, 75f, 75f, 75f)
        )
    }

    override fun objStylishFont() {
        // Section headings, field labels and the postage line use the "_first" face, values and
        // the title use "_second", and the button uses "_third", each looked up with the
        // defaultFont prefix.
        findViewById<TextView>(R.id.toolbarTitle).typeface = fonts[ "${defaultFont}_second" ]
        findViewById<TextView>(R.id.tvPickup).typeface = fonts[ "${defaultFont}_first" ]
        findViewById<TextView>(R.id.tvDestination).typeface = fonts[ "${defaultFont}_first" ]
        findViewById<TextView>(R.id.tvItem).typeface = fonts[ "${defaultFont}_first" ]
        findViewById<TextView>(R.id.tvPickupContactLabel).typeface = fonts[ "${defaultFont}_first" ]
        findViewById<TextView>(R.id.tvPickupContact).typeface = fonts[ "${defaultFont}_second" ]
        findViewById<TextView>(R.id.tvPickupAddressLabel).typeface = fonts[ "${defaultFont}_first" ]
        findViewById<TextView>(R.id.tvPickupAddress).typeface = fonts[ "${defaultFont}_second" ]
        findViewById<TextView>(R.id.tvDestContactLabel).typeface = fonts[ "${defaultFont}_first" ]
        findViewById<TextView>(R.id.tvDestContact).typeface = fonts[ "${defaultFont}_second" ]
        findViewById<TextView>(R.id.tvDestAddressLabel).typeface = fonts[ "${defaultFont}_first" ]
        findViewById<TextView>(R.id.tvDestAddress).typeface = fonts[ "${defaultFont}_second" ]
        findViewById<TextView>(R.id.tvItemPacketLabel).typeface = fonts[ "${defaultFont}_first" ]
        findViewById<TextView>(R.id.tvItemPacket).typeface = fonts[ "${defaultFont}_second" ]
        findViewById<TextView>(R.id.tvItemInsuranceLabel).typeface = fonts[ "${defaultFont}_first" ]
        findViewById<TextView>(R.id.tvItemInsurance).typeface = fonts[ "${defaultFont}_second" ]
        findViewById<TextView>(R.id.tvPostage).typeface = fonts[ "${defaultFont}_first" ]
        findViewById<Button>(R.id.btnProcess).typeface = fonts[ "${defaultFont}_third" ]
    }

    private fun objStylishAnimation()
    {
        // Pickup and item sections use the ltr helper and destination uses the rtl one, and each
        // frame is animated together with its ConstraintLayout.
        Animation.ltrAlphaTranslate(findViewById<FrameLayout>(R.id.framePickup), 0)
        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clPickup), 0)
        Animation.rtlAlphaTranslate(findViewById<FrameLayout>(R.id.frameDestination), 0)
        Animation.rtlAlphaTranslate(findViewById<ConstraintLayout>(R.id.clDestination), 0)
        Animation.ltrAlphaTranslate(findViewById<FrameLayout>(R.id.frameItem), 0)
        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clItem), 0)
        Animation.alpha(findViewById<FrameLayout>(R.id.framePostage), 1500)
        Animation.ttbAlphaTranslate(findViewById<Button>(R.id.btnProcess), 1000)
    }

    override fun objAction() { objActionToolbar() }

    private fun objActionToolbar() {
        // The navigation arrow goes through onBackPressed, so it gets the same custom exit
        // transition as the back key.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    fun objActionBtnNext(view: View) {
        // The result comes back in onActivityResult under Constants.RC_PIN.
        val intent = Intent(this, ActivitiesPin::class.java)
        intent.putExtra("parameter", parameterSource.toString())
        startActivityForResult(intent, Constants.RC_PIN)
    }

    private fun request(request: JSONObject) {
        // The listener dismisses this dialog first, so every outcome closes it: success, a server
        // failure or an unparsable reply.
        loading.show()
        loading.setTextMessage(parameter.getJSONObject("text").getJSONObject("message").getString("loading"))

        App.set(this, request)
        Device.set(this, request)

        val listener = object : AnyListener {
            override fun result(vararg any: Any?) {
                loading.dismiss()
                Log.d(className, "response " + any[0])
                try {
                    val response = JSONObject(any[0].toString())
                    // Any status other than "success" shows the server's subtitle. A missing
                    // subtitle or a non-JSON reply lands in the catch and shows the configured
                    // generic error instead.
                    if (response.getString("status") == "success")
                        onRequest(request, response)
                    else
                        Snackbar.make(findViewById<ConstraintLayout>(R.id.background), response.getString("subtitle"), Snackbar.LENGTH_LONG ).show()
                }
                catch (e: JSONException) {
                    Log.d(className, "response ${e.message}")
                    Snackbar.make(findViewById<ConstraintLayout>(R.id.background), parameter.getJSONObject("text").getJSONObject("message").getString("error"), Snackbar.LENGTH_LONG ).show()
                }
            }
        }

        val objParse = HashMap<String, Any>()
        // Request receives the shared preferences under this key alongside the payload, and sends
        // to the URL from Configurations with this screen's timeout.
        objParse["sharedPreferences"] = sharedPref

        Request.init(this, request, objParse, listener).send(Configurations.init(this).url, parameter.getString("timeout"))
    }

    private fun onRequest(req: JSONObject, resp: JSONObject) {
        // The finish screen's data is the "ActFinish" section of mParameter.
        val data = JSONObject(mParameter).getJSONObject("ActFinish")
        data.put("mParameter", data.getString("mParameter"))
        Log.d(className, "response $data")

        val intent = Intent(this, com.garranex.manis.mobile.payment.v1.ActivitiesFinish::class.java)
        intent.putExtra("data", data.toString())
        intent.putExtra("request", "")
        intent.putExtra("response", resp.toString())
        startActivity(intent)

        // clearSap is reached only after a successful response has started the finish screen,
        // never on a failed send.
        sharedPref.clearSap()
    }

    /**
     * Recomputed on every access by parsing the "data" extra and reading its "mParameter" string,
     * which itself holds JSON with one object per screen key.
     */
    private val mParameter: String get() {
        val parameter = JSONObject(intent.getStringExtra("data"))
        return parameter.getString("mParameter")
    }

    // 33 is used both as request code and as the PIN screen's success result code
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelling the PIN screen or returning without data sends nothing. Payload example:
        // {"service":"sap","type":"send","pin":"123456","sap":{...merged request...}}.
        if(requestCode == Constants.RC_PIN && resultCode == Constants.RC_PIN && data != null) {
            val objTmp = JSONObject()
            objTmp.put("service", "sap")
            objTmp.put("type", "send")
            objTmp.put("pin", data.getStringExtra("pin"))
            objTmp.put("sap", request)
            request(objTmp)
        }
    }

    override fun onBackPressed() {
        // super is not called; finish followed by overridePendingTransition swaps the default exit
        // animation for home_in and home_out.
        finish()
        overridePendingTransition(R.anim.home_in,R.anim.home_out)
    }

    companion object {
        /**
         * Both fields are set in objDeclarationInit, which points activities at the latest
         * confirmation screen so other classes can reach it.
         */
        var isActive = false
        lateinit var activities: AppCompatActivity
    }
}
