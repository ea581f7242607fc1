/*
 * Shows the deposit methods from the "data" array of the incoming "response" JSON, and tapping one
 * opens a dialog where the user types or picks an amount. onCreate parses the intent JSON first,
 * which builds objectsDefaults. Only after that are the toolbar, stepper, description, list and
 * styling set up, because they all read those values. Confirming the dialog posts the chosen
 * method's JSON with service, type and nominal added. A "success" reply opens
 * ActivitiesInformation, and any other or unparsable reply shows a popup.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.toolbox.NetworkImageView
import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesDeposit
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesDepositPopup
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.volley.MySingleton

import java.text.NumberFormat

import org.json.JSONException
import org.json.JSONObject

class ActivitiesDeposit : ActivitiesMaster() {
    /**
     * Holds the whole "data" intent extra. Its "mTitle" titles the amount dialog, and the object
     * is passed on unchanged to ActivitiesInformation.
     */
    lateinit var data : JSONObject

    /**
     * objectsStylish must come after objectsDefault, because its background step uses the
     * objectsDefaults created while the intent is parsed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_deposit)
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * objectsDefaultJson must run first, because the toolbar, stepper and description calls all
     * use objectsDefaults, which it creates through objectsDeclaration.
     */
    private fun objectsDefault() {
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultStepper()
        objectsDefaultDescription()
        objectsDefaultListItem()
    }

    private fun objectsDeclaration() {
        // Lowercases the class name and replaces "activities" with "act_", so ActivitiesDeposit
        // gives "act_deposit". This value is put into jsonMParameter before ObjectsDefaults
        // receives that object.
        className = javaClass.simpleName.toLowerCase().replace("activities","act_", false)
        jsonMParameter.put("className", className)
        objectsDefaults  = ObjectsDefaults(applicationContext, jsonMParameter)
    }

    private fun objectsDefaultJson() {
        // The "data" extra must be JSON holding an "mParameter" string that is itself JSON.
        // "response" must hold the "data" and "nominal" arrays read later. Otherwise JSONObject
        // throws here, during onCreate.
        data = JSONObject(intent.getStringExtra("data"))
        jsonMParameter = JSONObject(data.getString("mParameter"))
        jsonMenuResponse = JSONObject(intent.getStringExtra("response"))
        objectsDeclaration()
    }

    private fun objectsDefaultToolbar() {
        objectsDefaults.toolbar(findViewById(R.id.toolbar), findViewById<TextView>(R.id.toolbarTitle), findViewById<TextView>(R.id.toolbarSubTitle))
    }

    private fun objectsDefaultStepper() {
        objectsDefaults.Stepper(findViewById<FrameLayout>(R.id.frameStepper))
    }

    private fun objectsDefaultDescription() {
        objectsDefaults.Description(findViewById<TextView>(R.id.tvDescription))
    }

    private fun objectsDefaultListItem() {
        val listItem = findViewById<ListView>(R.id.listItem)
        // Rows come from the response's "data" array. The adapter's callback hands back a
        // JSONObject, and that object opens the amount dialog for that method.
        listItem.adapter = AdapterActivitiesDeposit(applicationContext, jsonMenuResponse.getJSONArray("data"), object : AdapterListener {
            override fun result(result: JSONObject) {
                objectsDefaultListItemPopup(result)
            }
        })
        listItem.setDivider(ColorDrawable(Color.parseColor("#80000000")))
        listItem.dividerHeight = 1
    }

    private fun objectsDefaultListItemPopup(resultMethod : JSONObject) {
        val alertDialogBuilder = android.app.AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.activities_deposit_popup, null)
        val constraintContainerHeader = dialogView.findViewById<ConstraintLayout>(R.id.constraintContainerHeader)
        val tvTitle = dialogView.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
        val ivClose = dialogView.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivClose)
        val ivCheck = dialogView.findViewById<ImageView>(R.id.ivCheck)
        val nivIcon = dialogView.findViewById<NetworkImageView>(com.garranex.manis.mobile.payment.arba.R.id.nivIcon)
        val etNominal = dialogView.findViewById<EditText>(R.id.etNominal)
        val listItem = dialogView.findViewById<ListView>(com.garranex.manis.mobile.payment.arba.R.id.listItem)
        constraintContainerHeader.setBackgroundColor(Color.parseColor(color.get(0)))
        tvTitle.text = data.getString("mTitle")
        // Any icon string containing "http" anywhere is loaded over the network through the shared
        // Volley image loader. Anything else is treated as a mipmap resource name, and
        // getIdentifier gives 0 when no such name exists.
        if(resultMethod.getString("icon").contains("http")) {
            nivIcon.setImageUrl(resultMethod.getString("icon"), MySingleton.getInstance(applicationContext).imageLoader)
        }
        else {
            nivIcon.setDefaultImageResId(resources.getIdentifier(resultMethod.getString("icon"), "mipmap", packageName))
        }
        // Preset amounts come from the response's "nominal" array. Picking one copies the raw
        // string into etNominal and shows a toast using the default locale's digit grouping, so
        // "50000" appears as "Rp. 50,000" under an English locale.
        listItem.adapter = AdapterActivitiesDepositPopup(applicationContext, jsonMenuResponse.getJSONArray("nominal"), object : AdapterListener {
            override fun result(resultNominal: JSONObject) {
                try {
                    val numberFormat = NumberFormat.getInstance()
                    etNominal.setText(resultNominal.getString("nominal"))
                    Toast.makeText(applicationContext, "Rp. "+numberFormat.format(resultNominal.getDouble("nominal")), Toast.LENGTH_SHORT).show()
                }
                catch (error : Exception) {
                    throw error
                }
            }
        })
        tvTitle.setTypeface(fontContinuum[2])
        etNominal.setTypeface(fontContinuum[2])
        alertDialogBuilder.setView(dialogView)
        val alertDialog1 = alertDialogBuilder.create()
        // Touches outside the dialog do not close it, so it closes through ivClose, ivCheck or the
        // back key.
        alertDialog1.setCanceledOnTouchOutside(false)
        (alertDialog1.window as Window).setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog1.show()
        ivClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog1.dismiss()
            }
        })
        ivCheck.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only an empty field is refused. Any other text, including spaces, is sent as the
                // nominal.
                if(etNominal.text.toString().length == 0) {
                    Toast.makeText(applicationContext, "Nominal belum diisi", Toast.LENGTH_SHORT).show()
                }
                else {
                    // These keys are written into the selected method's own JSONObject, so the
                    // request body is that method's fields plus service, type and nominal.
                    // Confirming again overwrites the same keys.
                    resultMethod.put("service", "deposit")
                    resultMethod.put("type", "request")
                    resultMethod.put("nominal", etNominal.text.toString())
                    alertDialog1.dismiss()
                    request(resultMethod)
                }
            }
        })
    }

    /**
     * Sends the deposit request; the answer (where and how much to transfer) opens on
     * ActivitiesInformation, as the other screens hand their answers on.
     */
    private fun request(request: JSONObject) {
        // Posts to the URL from Configurations, using the integer "timeout" from jsonMParameter.
        // The listener receives the raw reply text.
        Request.init(this, request, object : RequestListener {
            override fun result(result: String) {
                try {
                    val response = JSONObject(result)
                    // Only an exact "success" status moves on. Any other reply must carry icon,
                    // title and subtitle for the popup; if one is missing, getString throws and
                    // the catch below takes over.
                    if (response.getString("status") == "success") {
                        val intent = Intent(this@ActivitiesDeposit, ActivitiesInformation::class.java)
                        intent.putExtra("data", data.toString())
                        intent.putExtra("request", request.toString())
                        intent.putExtra("response", response.toString())
                        startActivity(intent)
                        overridePendingTransition(R.anim.all_in, R.anim.all_out)
                    } else {
                        PopupMessage.init(this@ActivitiesDeposit, fontContinuum[2]).show(buildPopupMessage(null, response.getString("icon"), response.getString("title"), response.getString("subtitle")), null)
                    }
                } catch (e: JSONException) {
                    // Malformed replies and missing keys are logged under className. The user then
                    // gets a generic popup built from jsonMParameter instead of from the reply.
                    Crashlytics.log(Log.ERROR, className, e.message)
                    PopupMessage.init(this@ActivitiesDeposit, fontContinuum[2]).show(buildPopupMessage(jsonMParameter), null)
                }
            }
        }).send(Configurations(this).getUrl(), jsonMParameter.getInt("timeout"))
    }

    private fun objectsStylish() {
        // The status bar colour can only be set from API 21 on, so older devices keep the theme's
        // colour.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color.get(2))
        }
        objectsStylishBackground()
        objectsStylishToolbar()
    }

    private fun objectsStylishBackground() {
        objectsDefaults.background(findViewById<LinearLayout>(R.id.background))
    }

    private fun objectsStylishToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color.get(0)))
        findViewById<TextView>(R.id.toolbarTitle).setTypeface(fontContinuum[2])
        findViewById<TextView>(R.id.toolbarSubTitle).setTypeface(fontContinuum[2])
        findViewById<TextView>(R.id.tvDescription).setTypeface(fontContinuum[2])
    }

    private fun objectsAction() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
    }

    /**
     * Back closes this screen with the home_in/home_out animations, not the all_in/all_out pair
     * used when moving forward to ActivitiesInformation.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
