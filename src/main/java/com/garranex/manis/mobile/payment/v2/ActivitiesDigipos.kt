/*
 * Drives a data-package purchase as a chain of server calls that all go through request(): the
 * number check sends type stepOne, the pickers beside this class send the later steps, and the PIN
 * screen's answer turns the same request into a buy. Every successful answer comes back to
 * onRequest, which stores it in hmResponse by step and shows or hides the later rows, so each step
 * clears what the step after it had chosen. The request field is the shared state: objActionCheck
 * replaces it, the pickers add to it, and onActivityResult sends it last with the pin. The buy
 * answer records the number in the history table and hands over to the finish screen.
 */
package com.garranex.manis.mobile.payment.v2

import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.helpers.Constants
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.ActivitiesPin

import java.text.NumberFormat

import kotlinx.android.synthetic.main.v2_activities_digipos.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Buys a data package step by step: the number (stepOne answers its brand and packets), a packet
 * and, when it has any, one of its categories (stepTwo answers the products), a product (stepThree
 * answers its description), then the PIN and the purchase. The pickers are the listeners beside
 * this class; they fill [request] and send it through [request].
 */
class ActivitiesDigipos : ActivitiesMaster() {

    /**
     * Gives the key of this screen's block in the menu parameters: "ActivitiesDigipos" becomes
     * "ActDigipos".
     */
    override var className: String = javaClass.simpleName.replace("Activities", "Act")
    override var parameter: JSONObject = JSONObject()
    lateinit var parameterSource: JSONObject

    /**
     * Replaced whole by each number check and added to by the pickers, so a buy carries the number
     * plus whatever the later steps put in it.
     */
    var request = JSONObject()
    /** Each step's answer under its type ("stepOne", "stepTwo", "stepThree"). */
    val hmResponse = HashMap<String, Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activities_digipos)
        objCall()
    }

    override fun objCall() {
        // Declaration has to run first because the toolbar title, the hints and the timeout all
        // read parameter, which is only set there.
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
        objDeclarationParameter()
    }

    override fun objDeclarationParameter() {
        // The menu item's "mParameter" is a JSON string holding this screen's "ActDigipos" block
        // beside the ActPin and ActFinish blocks of the screens it opens.
        parameterSource = JSONObject(JSONObject(intent.getStringExtra("data")!!).getString("mParameter"))
        // getJSONObject throws JSONException, ending onCreate, when the block named by className
        // is missing.
        parameter = parameterSource.getJSONObject(className)
    }

    override fun objDefault() {
        objDefaultToolbar()
        objDefaultHint()
    }

    override fun objDefaultToolbar() {
        toolbarTitle.text = parameter.getJSONObject("text").getString("title")
        toolbar.setNavigationIcon(R.mipmap.icon_arrow_back)
        toolbar.contentInsetStartWithNavigation = 0
    }

    override fun objDefaultHint() {
        // The pickers take their dialog titles from these hints.
        val hint = parameter.getJSONObject("text").getJSONObject("hint")
        etMsisdn.hint = hint.getString("msisdn")
        tvItemPacket.hint = hint.getString("packet")
        tvCategory.hint = hint.getString("category")
        tvPacketDetail.hint = hint.getString("packet_detail")
    }

    override fun objStylish() {
        // color comes from ActivitiesMaster; index 2 colours the status bar, index 0 the toolbar,
        // and indices 0 and 1 go to buttonWithRadius for both buttons.
        window.statusBarColor = Color.parseColor(color[2])
        toolbar.setBackgroundColor(Color.parseColor(color[0]))
        btnCheck.background = customDrawable.buttonWithRadius(color[0], color[1])
        btnProcess.background = customDrawable.buttonWithRadius(color[0], color[1])
        objStylishFont()
    }

    override fun objStylishFont() {
        toolbarTitle.typeface = fonts["continuum_second"]
        etMsisdn.typeface = fonts["continuum_second"]
        tvItemPacket.typeface = fonts["continuum_second"]
        tvCategory.typeface = fonts["continuum_second"]
        tvPacketDetail.typeface = fonts["continuum_second"]
        btnCheck.typeface = fonts["continuum_second"]
        btnProcess.typeface = fonts["continuum_second"]
    }

    override fun objAction() {
        toolbar.setNavigationOnClickListener { onBackPressed() }
        ivHistory.setOnClickListener(MsisdnHistoryClickListener(this))
        btnCheck.setOnClickListener { objActionCheck() }
        framePacket.setOnClickListener(FramePacketClickListener(this))
        tvItemPacket.setOnClickListener(PacketClickListener(this))
        frameCategory.setOnClickListener(CategoryClickListener(this))
        framePacketDetail.setOnClickListener(PackageDetailClickListener(this))
        btnProcess.setOnClickListener {
            // The whole parameterSource is passed rather than parameter so the PIN screen can find
            // its own block; its answer arrives in onActivityResult under Constants.RC_PIN.
            startActivityForResult(Intent(this, ActivitiesPin::class.java).putExtra("parameter", parameterSource.toString()), Constants.RC_PIN)
        }
    }

    private fun objActionCheck() {
        // An empty number is stopped here with the configured message, and no request is sent.
        if (etMsisdn.text.isEmpty()) {
            Toast.makeText(applicationContext, parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty").getString("msisdn"), Toast.LENGTH_SHORT).show()
        } else {
            // A new number starts a new request, so nothing of an earlier number's choices is sent.
            request = JSONObject().put("service", "digipos").put("type", "stepOne").put("msisdn", etMsisdn.text.toString())
            request(request)
        }
    }

    fun request(request: JSONObject) {
        // Sends to the URL from Configurations with the timeout from this screen's block. The
        // listener reads the step from the request it was given, not from the field, so each
        // answer is matched to the call that asked for it.
        Request.init(this, request, object : AnyListener {
            override fun result(vararg any: Any?) {
                // A JSONException thrown anywhere in here, by the parse or by onRequest reading a
                // missing field, ends in the configured error message rather than a crash.
                try {
                    val response = JSONObject(any[0] as String)
                    if (response.getString("status") == "success") onRequest(request.getString("type"), response)
                    else Toast.makeText(applicationContext, response.getString("message"), Toast.LENGTH_SHORT).show()
                } catch (e: JSONException) {
                    Toast.makeText(applicationContext, parameter.getJSONObject("text").getJSONObject("message").getString("error"), Toast.LENGTH_SHORT).show()
                }
            }
        }).send(Configurations.init(this).getUrl(), parameter.getString("timeout"))
    }

    private fun onRequest(type: String, response: JSONObject) {
        when (type) {
            "stepOne" -> {
                hmResponse["stepOne"] = response
                tvMsisdnBrand.text = response.getString("brand")
                // A new number invalidates the chosen packet, category, product and price, so
                // their text is cleared and their rows hidden until stepTwo and stepThree answer
                // again.
                tvItemPacket.text = ""
                framePacket.visibility = View.VISIBLE
                frameCategory.visibility = View.GONE
                framePacketDetail.visibility = View.GONE
                linearDescription.visibility = View.GONE
            }
            "stepTwo" -> {
                hmResponse["stepTwo"] = response
                // A new packet or category clears the product picked for the previous one.
                tvPacketDetail.text = ""
                framePacketDetail.visibility = View.VISIBLE
            }
            "stepThree" -> {
                hmResponse["stepThree"] = response
                val detail = response.getJSONObject("data")
                tvDescription.text = detail.getString("description")
                // The price is formatted in the device locale; for example, 25000.0 shows as
                // 25,000 with English grouping.
                tvPrice.text = NumberFormat.getNumberInstance().format(detail.getDouble("price"))
                linearDescription.visibility = View.VISIBLE
            }
            else -> {
                // The bought number goes into the history the number field's history icon lists.
                sqLiteDatabase.insert("history", null, ContentValues().apply {
                    put("type", className)
                    put("content", request.getString("msisdn"))
                    put("time", System.currentTimeMillis())
                })
                // Every type other than the three steps lands here, and in this class that is only
                // the buy sent from onActivityResult.
                val finish = parameterSource.getJSONObject("ActFinish")
                startActivity(Intent(this, com.garranex.manis.mobile.payment.v1.ActivitiesFinish::class.java)
                    .putExtra("data", finish.toString())
                    .putExtra("request", "")
                    .putExtra("response", response.toString()))
                // Closing this screen keeps Back on the finish screen from returning to the
                // completed purchase form.
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The PIN screen answers 33 with the typed "pin".
        if (requestCode == Constants.RC_PIN && resultCode == Constants.RC_PIN && data != null) {
            // Only the PIN screen's own result code with data counts, so cancelling it sends
            // nothing. The type is switched on the same request so the buy carries the number and
            // the choices already in it.
            request.put("type", "buy")
            request.put("pin", data.getStringExtra("pin"))
            request(request)
        }
    }

    override fun onBackPressed() {
        finish()
        // The transition is set right after finish so that closing uses the home animations
        // instead of the default.
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
