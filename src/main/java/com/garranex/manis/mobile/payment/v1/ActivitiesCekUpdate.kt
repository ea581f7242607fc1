/*
 * Shows an update-check screen whose texts, image, colors and link come from a JSON parameter
 * object carried in the launching intent. onCreate runs three phases in order: objectsDefault
 * parses the parameters and sets texts, objectsStylish applies colors and fonts, and objectsAction
 * wires both buttons. The check button sends a request, and its reply sets the message. On success
 * the reply also swaps the check button for the action button, which opens the configured link.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.toolbox.NetworkImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONObject

class ActivitiesCekUpdate : ActivitiesMaster() {

    /**
     * Parsed form of the intent's "data" extra; btnCheck later reads its "mSystemMenu" value as
     * the request service.
     */
    lateinit var data: JSONObject
    lateinit var customDrawable: CustomDrawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_cek_update)

        // Order matters: styling and actions read className, jsonMParameter and objectsDefaults,
        // which objectsDefault sets first.
        objectsDefault()
        objectsStylish()
        objectsAction()

    }

    private fun objectsDefault() {
        objectsDefaultJson()
        objectsDefaultOthers()
    }

    private fun objectsDeclaration() {
        // Derives the key prefix from the class name, e.g. ActivitiesCekUpdate becomes
        // activitiescekupdate, then act_cekupdate; every parameter lookup below prepends it.
        val className = this.javaClass.simpleName.toLowerCase()
        ActivitiesMaster.className = className.replace("activities", "act_")
        customDrawable = CustomDrawable()
        jsonMParameter.put("className", ActivitiesMaster.className)
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
    }

    private fun objectsDefaultJson() {
        val data = intent.getStringExtra("data")
        // A data extra that is not valid JSON makes the JSONObject constructor throw here and
        // stops onCreate.
        this@ActivitiesCekUpdate.data = JSONObject(data)

        val mParameter = this@ActivitiesCekUpdate.data.getString("mParameter")
        // mParameter is a JSON string nested inside data and is parsed separately.
        // objectsDeclaration must follow this assignment, or its className entry would land in the
        // previous object.
        jsonMParameter = JSONObject(mParameter)
        objectsDeclaration()
    }

    private fun objectsDefaultOthers() {
        // Keys combine the prefix and a suffix, e.g. act_cekupdate_check_text; getString throws if
        // a key is absent.
        findViewById<Button>(R.id.btnCheck).text = ActivitiesMaster.jsonMParameter.getString(ActivitiesMaster.className + "_check_text")
        findViewById<Button>(R.id.btnAction).text = ActivitiesMaster.jsonMParameter.getString(ActivitiesMaster.className + "_action_text")
    }


    private fun objectsStylish() {
        /*Change the color on the status bar in the top of devices*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(ActivitiesMaster.color[2])
        }

        objectsStylishBackground()
        objectsStylishImage()
        objectsStylishOthers()
    }

    private fun objectsStylishBackground(){
        /*Change the color in the background*/
        objectsDefaults.background(findViewById<ConstraintLayout>(R.id.background))
    }

    private fun objectsStylishImage() {
        /*Change Image*/
        val img = ActivitiesMaster.jsonMParameter.getString(ActivitiesMaster.className + "_image")
        // A missing key makes getBoolean throw, so the parameters must carry this flag.
        val imgFilter = ActivitiesMaster.jsonMParameter.getBoolean(ActivitiesMaster.className + "_image_filter")

        // Any value containing http is loaded through the shared image loader; anything else shows
        // the launcher icon as the default image.
        if (img.contains("http")) {
            findViewById<NetworkImageView>(R.id.nivUpdate).setImageUrl(ActivitiesMaster.jsonMParameter.getString(ActivitiesMaster.className + "_image"), MySingleton.getInstance(applicationContext).imageLoader)
        } else {
            findViewById<NetworkImageView>(R.id.nivUpdate).setDefaultImageResId(R.mipmap.ic_launcher)
        }

        if (imgFilter) {
            findViewById<NetworkImageView>(R.id.nivUpdate).setColorFilter(Color.parseColor(ActivitiesMaster.color[0]), PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun objectsStylishOthers() {
        findViewById<TextView>(R.id.tvUpdate).setTextColor(Color.parseColor(ActivitiesMaster.jsonMParameter.getString(ActivitiesMaster.className + "_information_text_color")))
        findViewById<TextView>(R.id.tvUpdate).typeface = ActivitiesMaster.fontContinuum[2]

        findViewById<Button>(R.id.btnCheck).typeface = ActivitiesMaster.fontContinuum[0]
        findViewById<Button>(R.id.btnAction).typeface = ActivitiesMaster.fontContinuum[0]

        // Older platforms lack the background setter, so the deprecated setBackgroundDrawable is
        // used there. Each button gets its own drawable built from the same two colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            findViewById<Button>(R.id.btnCheck).background = customDrawable.buttonWithRadius(ActivitiesMaster.color[0], ActivitiesMaster.color[1])
            findViewById<Button>(R.id.btnAction).background = customDrawable.buttonWithRadius(ActivitiesMaster.color[0], ActivitiesMaster.color[1])
        } else {
            findViewById<Button>(R.id.btnCheck).setBackgroundDrawable(customDrawable.buttonWithRadius(ActivitiesMaster.color[0], ActivitiesMaster.color[1]))
            findViewById<Button>(R.id.btnAction).setBackgroundDrawable(customDrawable.buttonWithRadius(ActivitiesMaster.color[0], ActivitiesMaster.color[1]))
        }

    }

    private fun objectsAction() {
        findViewById<Button>(R.id.btnCheck).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                btnCheck()
            }
        })

        findViewById<Button>(R.id.btnAction).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                btnAction()
            }
        })
    }

    private fun btnCheck() {
        val jsonRequest = JSONObject()
        // The service name comes from the launch data, not from the parameter object.
        jsonRequest.put("service", data.getString("mSystemMenu"))
        AppVersion(this, jsonRequest)

        // The reply arrives as a string through the listener. The URL comes from Configurations
        // and the timeout from the parameters' "timeout" value.
        Request.init(this@ActivitiesCekUpdate, jsonRequest, object : RequestListener {
            override fun result(result: String) {
                btnCheckHandle(JSONObject(result))
            }

        }).send(Configurations(this).getUrl(), ActivitiesMaster.jsonMParameter.getInt("timeout"))

    }

    private fun btnAction() {
        // Opens the configured link with ACTION_VIEW, leaving it to whatever app handles that URI.
        val urlAction = Uri.parse(ActivitiesMaster.jsonMParameter.getString(ActivitiesMaster.className + "_action_link"));
        val go2UpdateForced = Intent(Intent.ACTION_VIEW, urlAction);
        startActivity(go2UpdateForced);
    }

    private fun btnCheckHandle(response: JSONObject) {
        findViewById<TextView>(R.id.tvUpdate).text = response.getString("message")
        findViewById<TextView>(R.id.tvUpdate).visibility = View.VISIBLE

        // The message is shown on any reply. Only status "success" hides the check button and
        // reveals the action button; otherwise both stay as they were.
        if (response.getString("status") == "success") {
            findViewById<Button>(R.id.btnCheck).visibility = View.GONE
            findViewById<Button>(R.id.btnAction).visibility = View.VISIBLE
        }

    }

}
