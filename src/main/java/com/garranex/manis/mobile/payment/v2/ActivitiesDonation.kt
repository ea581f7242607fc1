/*
 * Shows a list of donation targets fetched from the server and lets the user send a donation to
 * one of them through a bottom-sheet dialog. onCreate runs objCall, which in order reads this
 * screen's section from the intent's JSON, fills the toolbar and loading text, schedules the list
 * request, applies colours and fonts, and then wires the toolbar. Every server call goes through
 * request, whose reply is routed by the request's "type": "list" fills the RecyclerView, and
 * "donation" shows the reply and reloads the list. Tapping a row opens the dialog, whose button
 * sends a donation request built from the entered amount and the row's id.
 */
package com.garranex.manis.mobile.payment.v2

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.adapter.AdapterActivitiesDonation
import com.garranex.manis.mobile.payment.v2.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v2.information.AppVersion
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.volley.MySingleton

import kotlinx.android.synthetic.main.v2_activities_donation.*

import org.json.JSONException
import org.json.JSONObject

class ActivitiesDonation : ActivitiesMaster() {

    /**
     * This is the key of this screen's section in the parameter JSON; for example,
     * "ActivitiesDonation" becomes "ActDonation".
     */
    override var className: String   = this.javaClass.simpleName.replace("Activities", "Act")
    /**
     * It is replaced in objDeclarationParameter, and every later step reads text, links, request
     * and timeout from it, so objDeclaration must run first.
     */
    override var parameter: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activities_donation)

        // Any JSON, null or runtime failure during setup is only logged, which leaves the screen
        // partly initialised rather than crashing; the first matching catch wins.
        try {
            objCall()
        } catch (e: JSONException) {
            Log.d(className, e.message!!)
        } catch (e: NullPointerException) {
            Log.d(className, e.message!!)
        } catch (e: RuntimeException) {
            Log.d(className, e.message!!)
        }
    }

    override fun objCall() {
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
        objDeclarationParameter()
    }

    override fun objDeclarationParameter() {
        // The launching intent must carry a "data" extra whose "mParameter" field is itself a JSON
        // string containing an object under className; if any piece is missing, an exception is
        // thrown and caught in onCreate.
        val data: JSONObject = JSONObject(intent.getStringExtra("data"))
        parameter = JSONObject(data.getString("mParameter")).getJSONObject(className)
    }

    override fun objDefault() {
        objDefaultsToolbar()
        objDefaultsText()
        objDefaultList()
        objDefaultOthers()
    }

    private fun objDefaultsToolbar() {
        toolbar.setNavigationIcon(R.mipmap.icon_arrow_back)
        toolbar.inflateMenu(R.menu.menu_v2_activities_donation)
        toolbar.setContentInsetStartWithNavigation(0)
    }

    private fun objDefaultsText() {
        tvToolbarTitle.text = parameter.getJSONObject("text").getString("title")
        tvLoading.text      = parameter.getJSONObject("text").getString("loading")
    }

    /**
     * This is also reached from the refresh menu and after a donation, so it resets the view to
     * the loading state before each reload.
     */
    private fun objDefaultList() {
        rvList.visibility = View.GONE
        llLoading.visibility = View.VISIBLE
        tvLoading.text = parameter.getJSONObject("text").getString("loading")

        // The request is sent after request.delay milliseconds, so a delay of 500 keeps the
        // loading view up for half a second; the "type" in that request object decides how
        // onRequest handles the reply.
        Handler().postDelayed({
            request(parameter.getJSONObject("request"))
        }, parameter.getJSONObject("request").getLong("delay"))
    }

    private fun objDefaultOthers() {
        nivImageLoading.setImageUrl(parameter.getJSONObject("link").getString("loading"),
            MySingleton.getInstance(this).getImageLoader())
    }

    override fun objStylish() {
        // Colouring the status bar needs API 21, so older devices keep the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // color[1] tints the status bar here, while color[0] tints the toolbar below.
            window.statusBarColor = Color.parseColor(color[1])
        }

        objStylishToolbar()
        objStylishFont()
    }

    private fun objStylishToolbar() {
        toolbar.setBackgroundColor(Color.parseColor(color[0]))
    }

    override fun objStylishFont() {
        tvToolbarTitle.typeface = fonts["continuum_second"]
        tvLoading.typeface      = fonts["continuum_second"]
    }

    override fun objAction() {
        objActionToolbar()
    }

    private fun objActionToolbar() {
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        toolbar.setOnMenuItemClickListener { item: MenuItem ->
            if (item.itemId == R.id.menuRefresh) {
                objActionToolbarMenuRefresh()
            }

            // Every menu click is consumed, including ids other than refresh.
            return@setOnMenuItemClickListener true
        }
    }

    private fun objActionToolbarMenuRefresh() {
        objDefaultList()
    }

    /**
     * result is the tapped adapter row and must contain "title" and "id", otherwise getString
     * throws.
     */
    private fun donation(result: JSONObject) {
        val bottomSheetDialog   = BottomSheetDialog(this, R.style.MyBottomSheetDialogTheme)
        val dialogSheetView     = LayoutInflater.from(this).inflate( R.layout.v2_activities_donation_do, null, false)
        val tvDonationTitle     = dialogSheetView.findViewById<View>(com.garranex.manis.mobile.payment.arba.R.id.tvDonationTitle) as TextView
        val tvDonationInformation = dialogSheetView.findViewById<View>(com.garranex.manis.mobile.payment.arba.R.id.tvDonationInformation) as TextView
        val ivDonationClose     = dialogSheetView.findViewById<View>(R.id.ivDonationClose) as ImageView
        val etDonationNominal   = dialogSheetView.findViewById<View>(R.id.etDonationNominal) as EditText
        val btnDonation         = dialogSheetView.findViewById<View>(com.garranex.manis.mobile.payment.arba.R.id.btnDonation) as Button

        tvDonationTitle.text = result.getString("title")
        // The "$donation" placeholder in the configured dialog text is replaced with the row's
        // title.
        tvDonationInformation.text = parameter.getJSONObject("text").getJSONObject("dialog").getString("donation_information").replace("\$donation", result.getString("title"))
        tvDonationTitle.typeface = fonts["continuum_second"]
        tvDonationInformation.typeface = fonts["continuum_second"]
        etDonationNominal.typeface = fonts["continuum_second"]
        ivDonationClose.setColorFilter(Color.parseColor("#C0C0C0"), PorterDuff.Mode.SRC_ATOP)
        etDonationNominal.background = customDrawable.borderBottom(color[0])
        btnDonation.background = customDrawable.buttonWithRadius(color[0], color[1])

        bottomSheetDialog.setContentView(dialogSheetView)
        // The sheet container's background is cleared so the inflated layout's own shape shows
        // through.
        val layout = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
        layout?.setBackgroundResource(android.R.color.transparent)
        bottomSheetDialog.show()

        ivDonationClose.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        // The amount is sent exactly as typed, without parsing, together with the row id; because
        // its type is "donation", the reply is routed to onRequestDonation.
        btnDonation.setOnClickListener {
            bottomSheetDialog.hide()
            Toast.makeText(applicationContext, parameter.getJSONObject("text").getJSONObject("message").getString("progress"), Toast.LENGTH_SHORT).show()

            val parameters: JSONObject = JSONObject()
            parameters.put("service", "donation")
            parameters.put("type", "donation")
            parameters.put("nominal", etDonationNominal.text.toString())
            parameters.put("dnp_id", result.getString("id"))

            request(parameters)
        }
    }

    private fun request(request: JSONObject) {
        Device.set(this, request)
        AppVersion(this, request)

        // The listener's first argument is the raw response string; a body that is not JSON or
        // lacks "status" falls into the JSONException branch and shows the loading-failed text,
        // even for donation requests.
        Request.init(this, request, object : AnyListener {
            override fun result(vararg result: Any?) {
                try {
                    val message = result[0] as String
                    val json    = JSONObject(message)

                    // Only the status "success" is routed onward; any other status shows the
                    // loading-failed text for list requests and a popup of the reply for all other
                    // types.
                    if (json.getString("status") == "success") {
                        onRequest(request, json)
                    } else {
                        if (request.getString("type") == "list") {
                            // The "$title" placeholder in the failure text becomes the current
                            // toolbar title.
                            tvLoading.text = parameter.getJSONObject("text").getString("loading_failed").replace("\$title", tvToolbarTitle.text.toString())
                        } else {
                            PopupMessage.init(this@ActivitiesDonation).show(json, null, JSONObject().put("auto_dismiss", true))
                        }
                    }
                } catch (e: JSONException) {
                    tvLoading.text = parameter.getJSONObject("text").getString("loading_failed").replace("\$title", tvToolbarTitle.text.toString())
                }
            }
        }).send(Configurations.init(this).getUrl(), parameter.getString("timeout"))
    }

    private fun onRequest(json: JSONObject, response: JSONObject) {
        // Types other than "donation" and "list" are ignored, so the reply has no effect on the
        // screen.
        when(json.getString("type")) {
            "donation" -> onRequestDonation(response)
            "list"   -> onRequestList(response)
        }
    }

    private fun onRequestList(response: JSONObject) {
        val parameters = JSONObject()
        // The adapter receives the whole screen parameter wrapped under the key "parameter".
        parameters.put("parameter", parameter)

        val manager = LinearLayoutManager(this)
        manager.orientation = RecyclerView.VERTICAL
        rvList.layoutManager = manager
        rvList.adapter = AdapterActivitiesDonation(this,
            response.getJSONArray("data"),
            parameters,
            object : AnyListener {
                // The tapped row's JSONObject is handed to donation, which opens the dialog for
                // that row.
                override fun result(vararg result: Any?) {
                    donation(result[0] as JSONObject)
                }
            })

        // An empty "data" array keeps the loading view showing instead of an empty list.
        if (response.getJSONArray("data").length() > 0) {
            llLoading.visibility = View.GONE
            rvList.visibility    = View.VISIBLE

        } else {
            llLoading.visibility = View.VISIBLE
            rvList.visibility    = View.GONE
        }
    }

    private fun onRequestDonation(response: JSONObject) {
        // The server's reply is shown as an auto-dismissing popup, and then the list is reloaded
        // from scratch.
        PopupMessage.init(this).show(response, null, JSONObject().put("auto_dismiss", true))
        objDefaultList()
    }

    // Reads the bundled parameter JSON for this screen from the assets.
    private fun getMParameter(): String {
        return this.assets.open("json/$className.json").bufferedReader().readText()
    }

    override fun onBackPressed() {
        // The activity closes with the home transition instead of the default animation.
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
