/*
 * Shows a referral screen that turns a user-typed format into a link from the server, copies links
 * to the clipboard, and lists links already made. onCreate runs three phases in order: parse the
 * intent's "data" JSON and its nested "mParameter" settings, style the views with shared colors
 * and fonts, then attach click handlers. Texts and settings are read from keys prefixed with
 * className, so the parse step must finish before any view is touched. Both server-bound buttons
 * go through action, which posts a JSON request and routes a success reply by the request's "type"
 * to typeGenerate or typeList.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.toolbox.NetworkImageView
import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.unused.AdapterPopupMessageList
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own click listener for the three main buttons; the toolbar and tutorial link use
 * separate anonymous listeners.
 */
class ActivitiesReferral : ActivitiesMaster(), View.OnClickListener {

    /**
     * Builds the rounded backgrounds; it is created in objectsDeclaration, so it cannot be used
     * before objectsDefault has run.
     */
    lateinit var customDrawable : CustomDrawable
    /**
     * The whole intent payload; besides "mParameter" it supplies "mSystemMenu", which every server
     * request sends as its service.
     */
    lateinit var data : JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_referral)

        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * Order matters: objectsDefaultJson sets jsonMParameter and className, and the other two read
     * their keys from them.
     */
    private fun objectsDefault () {
        objectsDefaultJson()
        objectsDefaultOthers()
        objectsDefaultToolbar()
    }

    private fun objectsDeclaration() {
        // For this class, "ActivitiesReferral" lowercases to "activitiesreferral" and becomes
        // "act_referral", so keys such as "act_referral_title" are looked up.
        className = this.javaClass.simpleName.toLowerCase().replace("activities", "act_")
        customDrawable = CustomDrawable()

        // className is written into the parsed settings before ObjectsDefaults is built from them.
        jsonMParameter.put("className", className)
        objectsDefaults = ObjectsDefaults(this.applicationContext, jsonMParameter)


    }

    private fun objectsDefaultJson() {
        // Malformed JSON in the "data" extra throws a JSONException that nothing here catches,
        // ending onCreate.
        data = JSONObject(intent.getStringExtra("data"))
        // mParameter arrives as a JSON string nested inside data, hence the second parse.
        jsonMParameter = JSONObject(data.getString("mParameter"))
        Log.d("Kikuk", data.toString())
        // Called only after jsonMParameter exists, because objectsDeclaration adds className to
        // it.
        objectsDeclaration()
    }

    private fun objectsDefaultToolbar () {
        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)

        toolbar.setNavigationIcon(R.mipmap.icon_arrow_back)
        // Removes the gap between the back arrow and the title text.
        toolbar.contentInsetStartWithNavigation = 0

        this.findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.app_name)
        this.findViewById<TextView>(R.id.toolbarSubTitle).text = jsonMParameter.getString(className + "_title")
    }

    /**
     * Labels come from keys such as "act_referral_action_text"; each key must exist or getString
     * throws.
     */
    private fun objectsDefaultOthers() {
        this.findViewById<Button>(R.id.btnAction).text = jsonMParameter.getString(className + "_action_text")
        this.findViewById<Button>(R.id.btnCopy).text = jsonMParameter.getString(className + "_copy_text")
        this.findViewById<TextView>(R.id.tvLinkTutorial).text = jsonMParameter.getString(className + "_tutorial_text")
    }

    private fun objectsStylish() {
        // Window.setStatusBarColor exists only from API 21; older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= 21) {
            this.window.statusBarColor = Color.parseColor(color[2])
        }

        objectsStylishBackground()
        objectsStylishToolbar()
        objectsStylishImage()
        objectsStylishOthers()
    }

    private fun objectsStylishBackground() {
        objectsDefaults.background(this.findViewById<ConstraintLayout>(R.id.background))
    }

    private fun objectsStylishToolbar() {
        this.findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))

        this.findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[2]
        this.findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[2]
    }

    /**
     * Shows a remote image only when the configured value contains "http"; anything else falls
     * back to the launcher icon.
     */
    private fun objectsStylishImage() {
        val link = jsonMParameter.getString(className + "_image")
        val filter = jsonMParameter.getBoolean(className + "_image_filter")

        if (link.contains("http")) {
            this.findViewById<NetworkImageView>(R.id.nivLink).setImageUrl(jsonMParameter.getString(className + "_image"), MySingleton.getInstance(applicationContext).imageLoader)
        } else {
            this.findViewById<NetworkImageView>(R.id.nivLink).setDefaultImageResId(R.mipmap.ic_launcher)
        }

        // When "<className>_image_filter" is true the image is tinted with color[0], keeping its
        // transparent areas.
        if (filter) {
            this.findViewById<NetworkImageView>(R.id.nivLink).setColorFilter(Color.parseColor(color[0]), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private fun objectsStylishOthers() {
        // Color.parseColor throws on an unrecognised color string, so this setting must be a valid
        // color.
        this.findViewById<TextView>(R.id.tvLink).setTextColor(Color.parseColor(jsonMParameter.getString(className + "_link_text_color")))

        this.findViewById<TextView>(R.id.tvLink).typeface = fontContinuum[2]
        this.findViewById<EditText>(R.id.etFormat).typeface = fontContinuum[2]
        this.findViewById<Button>(R.id.btnAction).typeface = fontContinuum[0]
        this.findViewById<Button>(R.id.btnCopy).typeface = fontContinuum[0]
        this.findViewById<Button>(R.id.btnList).typeface = fontContinuum[0]
        this.findViewById<TextView>(R.id.tvLinkTutorial).typeface = fontContinuum[2]

        // View.setBackground exists from API 16; the deprecated setBackgroundDrawable branch does
        // the same on older versions, each view getting its own drawable.
        if (Build.VERSION.SDK_INT >= 16) {
            this.findViewById<EditText>(R.id.etFormat).background = customDrawable.buttonWithRadius("#FFFFFF", "#F5F5F5")
            this.findViewById<Button>(R.id.btnAction).background = customDrawable.buttonWithRadius(color[0], color[1])
            this.findViewById<Button>(R.id.btnCopy).background = customDrawable.buttonWithRadius(color[0], color[1])
            this.findViewById<Button>(R.id.btnList).background = customDrawable.buttonWithRadius(color[0], color[1])
        } else {
            this.findViewById<EditText>(R.id.etFormat).setBackgroundDrawable(customDrawable.buttonWithRadius("#FFFFFF", "#F5F5F5"))
            this.findViewById<Button>(R.id.btnAction).setBackgroundDrawable(customDrawable.buttonWithRadius(color[0], color[1]))
            this.findViewById<Button>(R.id.btnCopy).setBackgroundDrawable(customDrawable.buttonWithRadius(color[0], color[1]))
            this.findViewById<Button>(R.id.btnList).setBackgroundDrawable(customDrawable.buttonWithRadius(color[0], color[1]))
        }
    }

    /**
     * The back arrow and the system back key both end up calling finish.
     */
    private fun objectsAction() {
        this.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        this.findViewById<Button>(R.id.btnAction).setOnClickListener(this)
        this.findViewById<Button>(R.id.btnCopy).setOnClickListener(this)
        this.findViewById<Button>(R.id.btnList).setOnClickListener(this)
        this.findViewById<TextView>(R.id.tvLinkTutorial).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The tutorial URL is read at tap time from "<className>_tutorial_link" and opened
                // by whatever app handles ACTION_VIEW.
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse(jsonMParameter.getString(className + "_tutorial_link")))

                startActivity(intent)
                overridePendingTransition(R.anim.all_in, R.anim.all_out)
            }

        })
    }

    /**
     * Tells buttons apart by comparing the clicked view with a fresh findViewById lookup; copy
     * takes whatever tvLink currently shows.
     */
    override fun onClick(v: View) {
        if (v == this.findViewById<Button>(R.id.btnAction)) {
            btnAction()
        } else if (v == this.findViewById<Button>(R.id.btnCopy)) {
            btnCopy(this.findViewById<TextView>(R.id.tvLink).text.toString())
        } else if (v == this.findViewById<Button>(R.id.btnList)) {
            btnList()
        }
    }

    private fun btnAction() {
        // An empty format sends nothing and only shows a toast.
        if (this.findViewById<EditText>(R.id.etFormat).text.length == 0) {
            Toast.makeText(applicationContext, "Format belum diisi", Toast.LENGTH_SHORT).show()
        } else {
            val request = JSONObject()
            // mSystemMenu from the intent names the service; "type" later decides which handler
            // gets the reply.
            request.put("service", data.getString("mSystemMenu"))
            request.put("type", "generate")
            request.put("format", this.findViewById<EditText>(R.id.etFormat).text.toString())
            action(request)
        }
    }

    /**
     * Asks the server for links made earlier; it needs no input, so it works before or after a
     * link is generated.
     */
    private fun btnList() {
        val request = JSONObject()
        request.put("service", data.getString("mSystemMenu"))
        request.put("type", "list")
        action(request)
    }

    /**
     * Posts to the URL from Configurations with the settings' "timeout" value; the listener
     * receives the raw response text.
     */
    private fun action(request : JSONObject) {
        Request.init(this, request, object : RequestListener {
            override fun result(result: String) {
                try {
                    val responseMessage = JSONObject(result)
                    // Any status other than "success" shows the server's own icon, title and
                    // subtitle in a popup.
                    if (responseMessage.getString("status") == "success") {
                        // Other types are ignored; only "generate" and "list" are sent from this
                        // class.
                        when (request.getString("type")) {
                            "generate" -> typeGenerate(responseMessage)
                            "list" -> typeList(responseMessage)
                        }
                    } else {
                        PopupMessage.init(this@ActivitiesReferral, fontContinuum[2]).show(buildPopupMessage(null, responseMessage.getString("icon"), responseMessage.getString("title"), responseMessage.getString("subtitle")), null)
                    }
                } catch (e: JSONException) {
                    // Also catches a reply that is not JSON or lacks a field the handlers read,
                    // such as "link" in typeGenerate; a generic popup built from the settings is
                    // shown instead.
                    Crashlytics.log(Log.ERROR, className, e.message)
                    PopupMessage.init(this@ActivitiesReferral, fontContinuum[2]).show(buildPopupMessage(jsonMParameter), null)
                }
            }
        }).send(Configurations(this).getUrl(), jsonMParameter.getInt("timeout"))
    }

    /**
     * Replaces the input form with the new link: the format field and generate button hide while
     * the link and copy button appear, so one visit generates only once.
     */
    private fun typeGenerate(responseMessage: JSONObject) {
        this.findViewById<TextView>(R.id.tvLink).text = responseMessage.getString("link")

        this.findViewById<TextView>(R.id.tvLink).visibility = View.VISIBLE
        this.findViewById<EditText>(R.id.etFormat).visibility = View.GONE
        this.findViewById<Button>(R.id.btnAction).visibility = View.GONE
        this.findViewById<Button>(R.id.btnCopy).visibility = View.VISIBLE
    }

    /**
     * Lists the links made so far in a dialog; tapping one copies it.
     */
    private fun typeList(responseMessage: JSONObject) {
        // Reuses the select-form layout; its header takes color[0] and its title the list button's
        // label.
        val dialogView = layoutInflater.inflate(R.layout.activities_dynamic_form_select, null)
        dialogView.findViewById<FrameLayout>(R.id.frameHeader).setBackgroundColor(Color.parseColor(color[0]))
        dialogView.findViewById<TextView>(R.id.tvTitle).text = this.findViewById<Button>(R.id.btnList).text
        // The dialog is created before the adapter so the item listener can dismiss it.
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        dialogView.findViewById<ListView>(R.id.listItem).adapter = AdapterPopupMessageList(this, responseMessage, object : MenuListener {
            // The picked item is expected as a JSONObject with a "link" key; any other type makes
            // the cast throw.
            override fun continueExec(any: Any?) {
                btnCopy((any as JSONObject).getString("link"))
                dialog.dismiss()
            }

            // Cancel does nothing; the close icon below is the other way out.
            override fun cancelExec(any: Any?) {}
        }, fontContinuum[2])
        dialogView.findViewById<ImageView>(R.id.ivClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Replaces the clipboard contents with plain text and confirms with a short toast.
     */
    private fun btnCopy(text : String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(applicationContext, "Tersalin", Toast.LENGTH_SHORT).show();
    }

    /**
     * Ends the screen directly, with no confirmation or saved state.
     */
    override fun onBackPressed() {
        finish()
    }
}
