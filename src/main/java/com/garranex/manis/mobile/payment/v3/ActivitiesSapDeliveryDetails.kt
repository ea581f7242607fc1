/*
 * Drives a form screen that collects a pickup district, a destination district, a service, a
 * shipment type and an AWB number into one JSON request. It then hands that request to
 * ActivitiesSapItemDetails. onCreate calls objCall, which runs four stages in order: declaration
 * (screen config and companion fields), defaults (request restore, toolbar text, spinner adapters,
 * saved labels), styling, and listener setup. The request object is the shared state: the spinner
 * listeners, the AWB watcher and onActivityResult write into it, and objActionNext validates it.
 * onBackPressed and a successful submit store it in sharedPref, while display labels live under
 * separate sap_delivery_* keys so a reopened form shows the last choices.
 */
package com.garranex.manis.mobile.payment.v3

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v2.ActivitiesSearch
import com.garranex.manis.mobile.payment.v2.adapter.AdapterSpinner
import com.garranex.manis.mobile.payment.v2.helpers.Constants
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.helpers.Stylers

import org.json.JSONArray
import org.json.JSONObject

class ActivitiesSapDeliveryDetails : ActivitiesMaster() {

    /**
     * Process-wide fields set each time this screen's declaration stage runs, so other code can
     * see that the screen was opened and reach its instance.
     */
    companion object {
        var isActive = false

        /**
         * Holds a reference to the most recently created instance of this screen. It is lateinit,
         * so reading it before any instance has run objDeclarationInit throws.
         */
        lateinit var activities : AppCompatActivity
    }

    /**
     * Derives the config key from the class name, for example ActivitiesSapDeliveryDetails becomes
     * ActSapDeliveryDetails, which objDeclarationParameter then looks up in the screen config.
     */
    override var className: String = javaClass.simpleName.replace("Activities", "Act")
    override var parameter = JSONObject()
    /**
     * The full mParameter config, kept so objActionPickAddress can pass the ActSearchAddress
     * section on to the search screen.
     */
    lateinit var parameterSource : JSONObject

    val mapCoverageArea = HashMap<String, JSONObject>()

    /**
     * The delivery request being built. Every listener in this screen writes its field here, and
     * only objActionNext reads it for validation.
     */
    var request = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activities_sap_delivery_details)

        // Object Call
        objCall()
    }

    /**
     * The order matters: parameter must be loaded before defaults read its text and adapter
     * sections, and objAction runs after objDefaultFormAWB so that restoring the AWB text does not
     * fire the text watcher.
     */
    override fun objCall() {
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
        objDeclarationInit()
        objDeclarationParameter()
    }

    override fun objDeclarationInit() {
        isActive = true

        activities = this@ActivitiesSapDeliveryDetails
    }

    /**
     * mParameter is itself a JSON string inside the data extra, and this screen's section is
     * picked out by className. If that key is missing, getJSONObject throws during onCreate.
     */
    override fun objDeclarationParameter() {
        parameterSource = JSONObject(getMParameter())
        parameter = parameterSource.getJSONObject(className)
    }

    override fun objDefault() {
        objDefaultRequest()
        objDefaultToolbar()
        objDefaultForm()
    }

    private fun objDefaultRequest() {
        // A null or empty saved sap_delivery_details falls back to the intent's request, otherwise
        // the saved draft is the base. For example, with a saved
        // {"awb_no":"12","pickup_district_code":"A"}, the earlier answers survive a reopen.
        request = JSONObject(if (sharedPref.get("sap_delivery_details")?.isEmpty() != false) intent.getStringExtra("request") else sharedPref.get("sap_delivery_details"))

        // The intent's request is always overlaid on the base, so its keys win over the saved
        // draft. Values are copied through getString, so they are stored as strings.
        val tempRequest = JSONObject(intent.getStringExtra("request"))
        val keys = tempRequest.keys()
        while (keys.hasNext()) {
            val key = keys.next()

            request.put(key, tempRequest.getString(key))
        }
    }

    /**
     * Both toolbarDescription and tvDescription show the same text.description value from the
     * config.
     */
    override fun objDefaultToolbar() {
        findViewById<TextView>(R.id.toolbarTitle).text = parameter
            .getJSONObject("text")
            .getString("title")

        findViewById<TextView>(R.id.toolbarDescription).text = parameter
            .getJSONObject("text")
            .getString("description")

        findViewById<TextView>(R.id.tvDescription).text = parameter
            .getJSONObject("text")
            .getString("description")

        // A navigation inset of 0 places the title right next to the back arrow. The click
        // handling for that arrow is attached later in objActionToolbar.
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)

        @Suppress("DEPRECATION")
        findViewById<Toolbar>(R.id.toolbar)
            .setContentInsetStartWithNavigation(0)
    }

    override fun objDefaultForm() {
        objDefaultFormSpinner()
        objDefaultFormOrigin()
        objDefaultFormDestination()
        objDefaultFormService()
        objDefaultFormShipmentType()
        objDefaultFormAWB()
    }

    @Suppress("DEPRECATION")
    private fun objDefaultFormSpinner() {
        // The spinners are only fed with the text arrays. The matching codes come from the
        // parallel content arrays, read by position when an item is selected.
        findViewById<Spinner>(R.id.spinService).adapter = AdapterSpinner(
            this@ActivitiesSapDeliveryDetails,
            parameter
                .getJSONObject("adapter")
                .getJSONObject("service")
                .getJSONArray("text"),
            JSONObject().put("type", "general")
        )

        findViewById<Spinner>(R.id.spinShipmentType).adapter = AdapterSpinner(
            this@ActivitiesSapDeliveryDetails,
            parameter
                .getJSONObject("adapter")
                .getJSONObject("shipment_type")
                .getJSONArray("text"),
            JSONObject().put("type", "general")
        )
    }

    /**
     * These four loaders only replace the layout's default text when a label was saved by an
     * earlier selection, so a first visit keeps the layout placeholders.
     */
    private fun objDefaultFormOrigin() {
        if (sharedPref.get("sap_delivery_pickup_district_name").isNotEmpty()) findViewById<TextView>(R.id.tvOrigin).text = sharedPref.get("sap_delivery_pickup_district_name")
    }

    private fun objDefaultFormDestination() {
        if (sharedPref.get("sap_delivery_destination_district_name").isNotEmpty()) findViewById<TextView>(R.id.tvDestination).text = sharedPref.get("sap_delivery_destination_district_name")
    }

    private fun objDefaultFormService() {
        if (sharedPref.get("sap_delivery_service_type_name").isNotEmpty()) findViewById<TextView>(R.id.tvService).text = sharedPref.get("sap_delivery_service_type_name")
    }

    private fun objDefaultFormShipmentType() {
        if (sharedPref.get("sap_delivery_shipment_type_name").isNotEmpty()) findViewById<TextView>(R.id.tvShipmentType).text = sharedPref.get("sap_delivery_shipment_type_name")
    }

    /**
     * Restores the draft AWB before the watcher exists, so this setText does not write back into
     * request or sharedPref.
     */
    private fun objDefaultFormAWB() {
        findViewById<EditText>(R.id.etAWB).setText(sharedPref.get("sap_delivery_awb_no"))
    }

    override fun objStylish() {
        // The status bar colour can only be set from API level 21 up. Throughout, color[0] is used
        // for toolbar and icon tints, color[1] for form text, and color[2] as the darkest button
        // shade and the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.statusBarColor = Color.parseColor(color[2])

        objStylishToolbar()
        objStylishForm()
        objStylishTextColor()
        objStylishColorFilter()
        objStylishFont()
        objStylishAnimation()
    }

    override fun objStylishToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
    }

    /**
     * Passes three colours and eight radii of 75 (an x and y radius for each of four corners) to
     * build the rounded process button.
     */
    override fun objStylishForm() {
        findViewById<Button>(R.id.btnProcess).also {
            Stylers.button3D(
                it,
                intArrayOf(
                    Color.parseColor(color[0]),
                    Color.parseColor(color[1]),
                    Color.parseColor(color[2])
                ),
                floatArrayOf(75f, 75f, 75f, 75f, 75f, 75f, 75f, 75f)
            )
        }
    }

    private fun objStylishTextColor() {
        findViewById<TextView>(R.id.tvOrigin).setTextColor(Color.parseColor(color[1]))
        findViewById<TextView>(R.id.tvDestination).setTextColor(Color.parseColor(color[1]))
        findViewById<TextView>(R.id.tvService).setTextColor(Color.parseColor(color[1]))
        findViewById<TextView>(R.id.tvShipmentType).setTextColor(Color.parseColor(color[1]))
        findViewById<EditText>(R.id.etAWB).setTextColor(Color.parseColor(color[1]))
    }

    /**
     * SRC_ATOP tints only the opaque pixels of each icon with color[0].
     */
    private fun objStylishColorFilter() {
        findViewById<ImageView>(R.id.ivService).setColorFilter(Color.parseColor(color[0]), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.ivOrigin).setColorFilter(Color.parseColor(color[0]), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.ivDestination).setColorFilter(Color.parseColor(color[0]), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.ivService).setColorFilter(Color.parseColor(color[0]), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.ivShipmentType).setColorFilter(Color.parseColor(color[0]), PorterDuff.Mode.SRC_ATOP)
    }

    override fun objStylishFont() {
        findViewById<TextView>(R.id.toolbarTitle).typeface = fonts["${defaultFont}_second"]
        findViewById<TextView>(R.id.toolbarDescription).typeface = fonts["${defaultFont}_first"]

        findViewById<TextView>(R.id.tvDescription).typeface = fonts["${defaultFont}_third"]
        findViewById<TextView>(R.id.tvDescriptionDetail).typeface = fonts["${defaultFont}_second"]

        findViewById<TextView>(R.id.tvOriginLabel).typeface = fonts["${defaultFont}_first"]
        findViewById<TextView>(R.id.tvOrigin).typeface = fonts["${defaultFont}_second"]

        findViewById<TextView>(R.id.tvDestinationLabel).typeface = fonts["${defaultFont}_first"]
        findViewById<TextView>(R.id.tvDestination).typeface = fonts["${defaultFont}_second"]

        findViewById<TextView>(R.id.tvServiceLabel).typeface = fonts["${defaultFont}_first"]
        findViewById<TextView>(R.id.tvService).typeface = fonts["${defaultFont}_second"]

        findViewById<TextView>(R.id.tvShipmentTypeLabel).typeface = fonts["${defaultFont}_first"]
        findViewById<TextView>(R.id.tvShipmentType).typeface = fonts["${defaultFont}_second"]

        findViewById<TextView>(R.id.tvAWBLabel).typeface = fonts["${defaultFont}_first"]
        findViewById<EditText>(R.id.etAWB).typeface = fonts["${defaultFont}_second"]

        findViewById<Button>(R.id.btnProcess).typeface = fonts["${defaultFont}_third"]
    }

    /**
     * The delays step by 150 ms (0, 150, 300, 450, 600) so the title and then each form row slide
     * in one after another, with the button fading in last at 1000.
     */
    private fun objStylishAnimation() {
        Animation.ttbAlphaTranslate(findViewById<FrameLayout>(R.id.frameTitle), 0)

        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clAddressPickup), 150)
        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clAddressDestination), 300)
        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clService), 450)
        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clShipmentType), 600)

        Animation.alpha(findViewById<Button>(R.id.btnProcess), 1000)
    }

    override fun objAction() {
        objActionToolbar()
        objActionAWB()
    }

    /**
     * Routes the toolbar arrow through onBackPressed so the draft is saved there too.
     */
    private fun objActionToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * A tag of "origin" selects the origin request code and any other tag selects destination. The
     * same code is sent as the "rc" extra and as the request code, and onActivityResult matches it
     * against the returned result code. The ActSearchAddress config is re-keyed under ActSearch
     * inside a fresh mParameter string.
     */
    fun objActionPickAddress(view : View) {
        startActivityForResult(
            Intent(this@ActivitiesSapDeliveryDetails, ActivitiesSearch::class.java)
                .putExtra(
                    "data",
                    JSONObject()
                        .put(
                            "mParameter",
                            JSONObject()
                                .put(
                                    "ActSearch",
                                    parameterSource.getJSONObject("ActSearchAddress")
                                )
                                .toString()
                        ).toString()
                )
                .putExtra(
                    "rc",
                    if (view.tag.toString() == "origin") Constants.RC_SAP_Pick_Origin else Constants.RC_SAP_Pick_Destination
                ),
            if (view.tag.toString() == "origin") Constants.RC_SAP_Pick_Origin else Constants.RC_SAP_Pick_Destination
        )
    }

    /**
     * Opens the service dropdown and then attaches the listener. The listener is replaced on each
     * tap, so the selection is only recorded once the user has tapped this row at least once.
     */
    fun objActionPickService(view : View) {
        findViewById<Spinner>(R.id.spinService).performClick()

        findViewById<Spinner>(R.id.spinService).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // content and text are parallel arrays indexed by the same position; for example,
                // position 2 stores content[2] as service_type_code and text[2] as
                // service_type_name.
                val lContent : JSONArray = parameter
                    .getJSONObject("adapter")
                    .getJSONObject("service")
                    .getJSONArray("content")
                val lText : JSONArray = parameter
                    .getJSONObject("adapter")
                    .getJSONObject("service")
                    .getJSONArray("text")

                request.put(
                    "service_type_code",
                    lContent.getString(position)
                )
                request.put(
                    "service_type_name",
                    lText.getString(position)
                )
                // Only the display name is kept in sharedPref. The code survives a reopen through
                // the saved sap_delivery_details JSON instead.
                sharedPref.set("sap_delivery_service_type_name", lText.getString(position))

                findViewById<TextView>(R.id.tvService).text = lText.getString(position)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    /**
     * Works the same way as objActionPickService, but fills shipment_type_code and
     * shipment_type_name from the shipment_type adapter section.
     */
    fun objActionShipmentType(view : View) {
        findViewById<Spinner>(R.id.spinShipmentType).performClick()

        findViewById<Spinner>(R.id.spinShipmentType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val lContent : JSONArray = parameter
                    .getJSONObject("adapter")
                    .getJSONObject("shipment_type")
                    .getJSONArray("content")
                val lText : JSONArray = parameter
                    .getJSONObject("adapter")
                    .getJSONObject("shipment_type")
                    .getJSONArray("text")

                request.put(
                    "shipment_type_code",
                    lContent.getString(position)
                )
                request.put(
                    "shipment_type_name",
                    lText.getString(position)
                )
                // Saved so that objDefaultFormShipmentType can show this label when the screen is
                // opened again.
                sharedPref.set("sap_delivery_shipment_type_name", lText.getString(position))

                findViewById<TextView>(R.id.tvShipmentType).text = lText.getString(position)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    private fun objActionAWB() {
        findViewById<EditText>(R.id.etAWB).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Each keystroke writes the whole current text into both request and sharedPref, so
            // clearing the field stores an empty awb_no. The AWB is not checked in objActionNext.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                request.put(
                    "awb_no",
                    s.toString()
                )
                sharedPref.set("sap_delivery_awb_no", s.toString())
            }
        })
    }

    /**
     * Checks run in a fixed order (origin, destination, service, shipment type), and only the
     * first missing field is reported, with $label in the message replaced by that field's label.
     */
    fun objActionNext(view : View) {
        val lText = parameter
            .getJSONObject("text")
            .getJSONObject("message")

        // The districts count as missing when null or an empty string, while the two spinner codes
        // below count as missing when null or equal to "-".
        if ((request.isNull("pickup_district_code") || request.getString("pickup_district_code").isEmpty())) {
            Toast.makeText(
                applicationContext,
                lText.getString("unselected")
                    .replace(
                        "\$label",
                        getString(R.string.act_sap_delivery_details_origin_label)
                    ),
                Toast.LENGTH_SHORT
            ).show()
        } else if ((request.isNull("destination_district_code") || request.getString("destination_district_code").isEmpty())) {
            Toast.makeText(
                applicationContext,
                lText.getString("unselected")
                    .replace(
                        "\$label",
                        getString(R.string.act_sap_delivery_details_destination_label)
                    ),
                Toast.LENGTH_SHORT
            ).show()
        } else if ((request.isNull("service_type_code") || request.getString("service_type_code") == "-")) {
            Toast.makeText(
                applicationContext,
                lText.getString("unselected")
                    .replace(
                        "\$label",
                        getString(R.string.act_sap_delivery_details_service_label)
                    ),
                Toast.LENGTH_SHORT
            ).show()
        } else if ((request.isNull("shipment_type_code") || request.getString("shipment_type_code") == "-")) {
            Toast.makeText(
                applicationContext,
                lText.getString("unselected")
                    .replace(
                        "\$label",
                        getString(R.string.act_sap_delivery_details_shipment_type_label)
                    ),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // The draft is saved before the four fields below are added, so those fields never
            // reach the stored sap_delivery_details.
            sharedPref.set("sap_delivery_details", request.toString())

            // The address details reuse the district labels shown on screen. If no pick result has
            // been stored, these values come from sharedPref as they are.
            request.put(
                "pickup_address_detail",
                sharedPref.get("sap_delivery_pickup_district_name")
            )
            request.put(
                "receiver_address_detail",
                sharedPref.get("sap_delivery_destination_district_name")
            )
            // cod_flag and volumetric are fixed values added to every submitted request.
            request.put(
                "cod_flag",
                "1"
            )
            request.put(
                "volumetric",
                "PxLxT"
            )

            // The original data extra is forwarded unchanged, so the next screen receives the same
            // config bundle. This screen stays on the back stack.
            startActivity(
                Intent(this@ActivitiesSapDeliveryDetails, ActivitiesSapItemDetails::class.java)
                    .putExtra("data", intent.getStringExtra("data"))
                    .putExtra("request", request.toString())
            )

            overridePendingTransition(R.anim.all_in, R.anim.all_out)
        }
    }

    /**
     * Branches on resultCode rather than requestCode, and ignores any result without data.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (
            resultCode == Constants.RC_SAP_Pick_Origin &&
            data != null
        ) {
            // The result extra is a JSON string carrying title, subtitle and sca_district_code. If
            // any of these is missing, the getString calls throw.
            val result = JSONObject(data.getStringExtra("result"))

            // The label is built as "title, subtitle", and the same string is stored as the
            // district name so a reopen shows identical text.
            findViewById<TextView>(R.id.tvOrigin).text = result.getString("title") + ", " + result.getString("subtitle")

            // Only the district code goes into request. The name is stored in sharedPref and read
            // again by objActionNext when it fills the address details.
            request.put("pickup_district_code", result.getString("sca_district_code"))
            sharedPref.set("sap_delivery_pickup_district_name", "${result.getString("title")}, ${result.getString("subtitle")}")
        } else if (
            resultCode == Constants.RC_SAP_Pick_Destination &&
            data != null
        ) {
            val result = JSONObject(data.getStringExtra("result"))

            findViewById<TextView>(R.id.tvDestination).text = result.getString("title") + ", " + result.getString("subtitle")

            request.put("destination_district_code", result.getString("sca_district_code"))
            sharedPref.set("sap_delivery_destination_district_name", "${result.getString("title")}, ${result.getString("subtitle")}")
        }
    }

    // Getter

    // getter *m parameter
    private fun getMParameter() : String {
        // The data extra must be a JSON object holding mParameter as a string. Without it, the
        // JSONObject constructor throws and onCreate fails.
        return JSONObject(intent.getStringExtra("data"))
            .getString("mParameter")
    }

    /**
     * Saves the current draft, including partial or invalid input, before closing, so
     * objDefaultRequest can restore it on the next visit.
     */
    override fun onBackPressed() {
        sharedPref.set("sap_delivery_details", request.toString())

        finish()

        // Uses the home transition pair here, while a forward submit uses all_in and all_out.
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
