/*
 * Shows a finished-transaction receipt built from a JSON "print" object with "header", "body" and
 * "footer" arrays, and lets the user print it over a connected serial link or share a screenshot
 * of it. onCreate runs three stages in order: defaults (pick the JSON source, create the helpers
 * and receiver, build rows, set button texts, finish earlier screens), styling, then click
 * handlers. jsonMenuResponse holds the receipt data read by the row builders, the update receiver
 * and print, while jsonMParameter holds labels, flags and colors under keys prefixed with
 * className. A local "notifications.update" broadcast can rebuild the body rows when its trx_id
 * matches, and onDestroy unregisters that receiver.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.Print
import com.garranex.manis.mobile.payment.v3.ActivitiesSapConfirm
import com.garranex.manis.mobile.payment.v3.ActivitiesSapDeliveryDetails
import com.garranex.manis.mobile.payment.v3.ActivitiesSapItemDetails
import com.garranex.manis.mobile.payment.v3.ActivitiesSapPickupDetails
import com.garranex.manis.mobile.payment.v3.ActivitiesSapReceiverDetails
import com.garranex.manis.mobile.payment.v3.ActivitiesSapShipperDetails

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This class is used to show the finish page and print receipt
 */
class ActivitiesFinish : ActivitiesMaster() {
    /**
     * Parsed from the "data" intent extra and assigned only when a "response" extra is present, so
     * it stays uninitialized on the stored-config path.
     */
    lateinit var data: JSONObject
    /**
     * Created in objectsDeclaration and used by objectsStylishOthers for button backgrounds, so
     * styling must run after the defaults stage.
     */
    lateinit var customDrawable: CustomDrawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_finish)
        // Must run before the next two calls, because it assigns jsonMParameter, className and
        // customDrawable, which styling reads.
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * This function is used to set objects default content
     */
    private fun objectsDefault() {
        // Runs first because it also calls objectsDeclaration, which sets className;
        // objectsDefaultOthers and objectsDefaultClose build their keys from it.
        objectsDefaultJson()
        objectsDefaultData()
        objectsDefaultOthers()
        objectsDefaultClose()
    }

    /**
     * This function is used to set all objects declaration
     */
    private fun objectsDeclaration() {
        // For ActivitiesFinish this lower-cases to "activitiesfinish" and becomes "act_finish", so
        // parameter keys look like "act_finish_action_text".
        className = javaClass.simpleName.toLowerCase().replace("activities", "act_")
        customDrawable = CustomDrawable()
        // The instance kept is the second one, built after className has been put into
        // jsonMParameter.
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
        jsonMParameter.put("className", className)
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
        // Registered only after jsonMenuResponse is set, because the update handler reads it.
        objectsDeclarationReceiverNotificationsUpdate()
    }

    /**
     * This function is used to declare notifications update
     */
    private fun objectsDeclarationReceiverNotificationsUpdate() {
        // Kept in a field so onDestroy can unregister it.
        notificationsUpdate = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                objectsDefaultDataContentUpdate(intent!!)
            }
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(notificationsUpdate!!, IntentFilter("notifications.update"))
    }

    /**
     * This function is used to set data
     */
    private fun objectsDefaultJson() {
        // With no "response" extra, the parameters come from the stored "comingSoon" config, which
        // also carries the "print" to show.
        if (intent.getStringExtra("response") == null) {
            jsonMParameter =
                JSONObject(ActivitiesMaster.sharedPreferences.getPreferences("menuAndConfigurations")).getString(
                    "comingSoon"
                )
                    .let { JSONObject(it) }
            // Both fields now refer to the same JSONObject, so the in-place "body" replacement in
            // the update handler also changes jsonMParameter.
            jsonMenuResponse = jsonMParameter
        } else {
            // The "data" extra must hold JSON whose "mParameter" entry is itself a JSON string; a
            // missing key throws JSONException, which nothing here catches.
            data = JSONObject(intent.getStringExtra("data"))
            jsonMParameter = data.getString("mParameter").let { JSONObject(it) }
            jsonMenuResponse = JSONObject(intent.getStringExtra("response"))
        }
        // Called after jsonMParameter is assigned, because it puts className into that object and
        // passes it to ObjectsDefaults.
        objectsDeclaration()
    }

    /**
     * This function is used to set header and content
     */
    private fun objectsDefaultData() {
        objectsDefaultBackground()
        objectsDefaultDataHeader()
        objectsDefaultDataContent()
        objectsDefaultDataFooter()
    }

    private fun objectsDefaultBackground() {
        objectsDefaults.background(findViewById<FrameLayout>(R.id.background))
    }

    /**
     * This function is used to add view header
     */
    private fun objectsDefaultDataHeader() {
        // Each header entry is a plain string and becomes one row; an empty array adds no rows.
        for (position in 0 until jsonMenuResponse!!.getJSONObject("print").getJSONArray("header").length()) {
            val child = layoutInflater.inflate(R.layout.activities_finish_header_row, null, false)
            // This id comes from a different R class than the layout does.
            val tvTitle = child.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
            tvTitle.text = jsonMenuResponse!!.getJSONObject("print").getJSONArray("header").getString(position)
            tvTitle.typeface = fontContinuum[1]
            findViewById<LinearLayout>(R.id.linearHeader).addView(child)
        }
    }

    /**
     * This function is used to add view content
     */
    private fun objectsDefaultDataContent() {
        try {
            // Clearing first lets the update handler call this again to replace the rows rather
            // than append to them.
            findViewById<LinearLayout>(R.id.linearContent).removeAllViews()
            // A JSONException ends the loop silently, so rows added before the bad entry stay on
            // screen.
            for (position in 0 until jsonMenuResponse!!.getJSONObject("print").getJSONArray("body").length()) {
                val child = layoutInflater.inflate(R.layout.activities_finish_content_row, null, false)
                val tvKey = child.findViewById<TextView>(R.id.tvKey)
                val tvValue = child.findViewById<TextView>(R.id.tvValue)

                val jsonObject = jsonMenuResponse!!.getJSONObject("print").getJSONArray("body").getJSONObject(position)
                tvKey.text = jsonObject.getString("key")
                // An empty value hides the value view so only the key shows;
                // {"key":"Total","value":"10000"} shows "Total" and ": 10000".
                if (jsonObject.getString("value").isEmpty()) {
                    tvValue.text = ""
                    tvValue.visibility = View.GONE
                } else {
                    tvValue.text = ": " + jsonObject.getString("value")
                }

                tvKey.typeface = fontContinuum[1]
                tvValue.typeface = fontContinuum[1]

                findViewById<LinearLayout>(R.id.linearContent).addView(child)
            }
        } catch (e: JSONException) { }
    }

    /**
     * This function is used to add view content update
     */
    private fun objectsDefaultDataContentUpdate(intent: Intent) {
        try {
            // Broadcasts with no or an empty trx_id are ignored.
            if (!intent.getStringExtra("trx_id").isNullOrEmpty()) {
                // This keeps a reference to the old body array; after "body" is replaced below it
                // is still the lookup source for copied rows.
                val body = jsonMenuResponse!!.getJSONObject("print").getJSONArray("body")
                val trxId = intent.getStringExtra("trx_id")
                // print_order is a JSON array of keys sent as a string; backslashes are stripped
                // before parsing.
                val printOrder = intent.getStringExtra("print_order")!!.replace("\\", "")
                val responseUpdate = printOrder.let { JSONArray(it) }
                // Updates apply only to the shown transaction; a missing "trx_id" in the response
                // throws and ends in the toast.
                if (trxId == jsonMenuResponse!!.getString("trx_id")) {
                    // The new body follows print_order. With order ["Nama","Status"], the old
                    // "Nama" row is copied and "Status" takes the intent's "status" extra; keys
                    // not found in the old body are dropped.
                    jsonMenuResponse!!.getJSONObject("print").put("body", JSONArray())
                    for (positionResponseUpdate in 0 until responseUpdate.length()) {
                        val key = responseUpdate.getString(positionResponseUpdate)
                        // status and reference values come from the notification itself
                        if (key.toLowerCase() == "status" || key.toLowerCase() == "referensi") {
                            val jsonObject = JSONObject()
                            jsonObject.put("key", key)
                            // The extra is looked up by the lower-cased key, so "Referensi" reads
                            // the "referensi" extra.
                            jsonObject.put("value", intent.getStringExtra(key.toLowerCase()))
                            jsonMenuResponse!!.getJSONObject("print").getJSONArray("body").put(jsonObject)
                        } else {
                            for (position in 0 until body.length()) {
                                // Matching ignores case and stops at the first match, so duplicate
                                // old keys contribute only their first row.
                                if (key.toLowerCase() == body.getJSONObject(position).getString("key").toLowerCase()) {
                                    jsonMenuResponse!!.getJSONObject("print").getJSONArray("body").put(body.getJSONObject(position))
                                    break
                                }
                            }
                        }
                    }
                    // Only the body is redrawn; header and footer rows stay as built in onCreate.
                    objectsDefaultDataContent()
                }
            }
        } catch (e: JSONException) {
            // Any JSON failure while parsing or rebuilding shows the generic error title as a
            // toast.
            Toast.makeText(applicationContext, getString(R.string.message_error_title), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This function is used to add view footer
     */
    private fun objectsDefaultDataFooter() {
        // Footer lines reuse the header row layout.
        for (position in 0 until jsonMenuResponse!!.getJSONObject("print").getJSONArray("footer").length()) {
            val child = layoutInflater.inflate(R.layout.activities_finish_header_row, null, false)
            val tvTitle = child.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
            tvTitle.text = jsonMenuResponse!!.getJSONObject("print").getJSONArray("footer").getString(position)
            tvTitle.typeface = fontContinuum[1]
            findViewById<LinearLayout>(R.id.linearFooter).addView(child)
        }
    }

    /**
     * This function is used to set others objects default
     */
    private fun objectsDefaultOthers() {
        // Keys are className-prefixed, e.g. "act_finish_print_text"; a missing key throws
        // JSONException.
        findViewById<Button>(R.id.btnAction).text = jsonMParameter.getString("${className}_action_text")
        findViewById<Button>(R.id.btnPrint).text = jsonMParameter.getString("${className}_print_text")
        findViewById<Button>(R.id.btnShare).text = jsonMParameter.getString("${className}_share_text")

        // These flags only ever make a button visible; when false, the button keeps its visibility
        // from the layout.
        if (jsonMParameter.getBoolean("${className}_action_visibility")) {
            findViewById<Button>(R.id.btnAction).visibility = View.VISIBLE
        }
        if (jsonMParameter.getBoolean("${className}_print_visibility")) {
            findViewById<Button>(R.id.btnPrint).visibility = View.VISIBLE
        }
        if (jsonMParameter.getBoolean("${className}_share_visibility")) {
            findViewById<Button>(R.id.btnShare).visibility = View.VISIBLE
        }
    }

    /**
     * This function is used to close activities
     */
    private fun objectsDefaultClose() {
        // Lists simple class names of screens to finish once this one opens; each listed screen is
        // finished only if its isActive flag is set, and unknown names are skipped.
        val actClose = jsonMParameter.getJSONArray("act_close")
        for (position in 0 until actClose.length()) {
            when (actClose.getString(position)) {
                "ActivitiesDynamicForm" -> {
                    if (ActivitiesDynamicForm.isActive) {
                        ActivitiesDynamicForm.activities.finish()
                    }
                }
                "ActivitiesDynamicList" -> {
                    if (ActivitiesDynamicList.isActive) {
                        ActivitiesDynamicList.activities.finish()
                    }
                }
                "ActivitiesInformation" -> {
                    if (ActivitiesInformation.isActive) {
                        ActivitiesInformation.activities.finish()
                    }
                }
                "ActivitiesSapConfirm" -> {
                    if (ActivitiesSapConfirm.isActive) {
                        ActivitiesSapConfirm.activities.finish()
                    }
                }
                "ActivitiesSapDeliveryDetails" -> {
                    if (ActivitiesSapDeliveryDetails.isActive) {
                        ActivitiesSapDeliveryDetails.activities.finish()
                    }
                }
                "ActivitiesSapItemDetails" -> {
                    if (ActivitiesSapItemDetails.isActive) {
                        ActivitiesSapItemDetails.activities.finish()
                    }
                }
                "ActivitiesSapPickupDetails" -> {
                    if (ActivitiesSapPickupDetails.isActive) {
                        ActivitiesSapPickupDetails.activities.finish()
                    }
                }
                "ActivitiesSapReceiverDetails" -> {
                    if (ActivitiesSapReceiverDetails.isActive) {
                        ActivitiesSapReceiverDetails.activities.finish()
                    }
                }
                "ActivitiesSapShipperDetails" -> {
                    if (ActivitiesSapShipperDetails.isActive) {
                        ActivitiesSapShipperDetails.activities.finish()
                    }
                }
                "ActivitiesPlnToken" -> {
                    if (ActivitiesPlnToken.isActive) {
                        ActivitiesPlnToken.activities.finish()
                    }
                }
            }
        }
    }

    /**
     * This function is used to set objects stylish
     */
    private fun objectsStylish() {
        // statusBarColor needs API 21; parseColor throws IllegalArgumentException on a malformed
        // color string.
        if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor = Color.parseColor(jsonMParameter.getString("${className}_background"))
        }
        objectsStylishBackground()
        objectsStylishOthers()
    }

    private fun objectsStylishBackground() {
        objectsDefaults.background(findViewById<FrameLayout>(R.id.background))
    }

    private fun objectsStylishOthers() {
        // The back icon gets a fixed dark gray tint, independent of the parameters.
        findViewById<ImageView>(R.id.ivBack).setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)

        // Buttons use font index 0, while the receipt rows use index 1.
        findViewById<Button>(R.id.btnAction).typeface = fontContinuum[0]
        findViewById<Button>(R.id.btnPrint).typeface = fontContinuum[0]
        findViewById<Button>(R.id.btnShare).typeface = fontContinuum[0]

        // setBackground needs API 16, so older devices use setBackgroundDrawable with the same
        // rounded drawable.
        if (Build.VERSION.SDK_INT >= 16) {
            findViewById<Button>(R.id.btnAction).background = customDrawable.buttonWithRadius(color[0], color[1])
            findViewById<Button>(R.id.btnPrint).background = customDrawable.buttonWithRadius(color[0], color[1])
            findViewById<Button>(R.id.btnShare).background = customDrawable.buttonWithRadius(color[0], color[1])
        } else {
            findViewById<Button>(R.id.btnAction).setBackgroundDrawable(customDrawable.buttonWithRadius(color[0], color[1]))
            findViewById<Button>(R.id.btnPrint).setBackgroundDrawable(customDrawable.buttonWithRadius(color[0], color[1]))
            findViewById<Button>(R.id.btnShare).setBackgroundDrawable(customDrawable.buttonWithRadius(color[0], color[1]))
        }
    }

    /**
     * This function is used to set action object
     */
    private fun objectsAction() {
        // The back icon and the action button both just close this screen.
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.btnAction).setOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.btnPrint).setOnClickListener { print() }
        findViewById<Button>(R.id.btnShare).setOnClickListener { btnShare() }
    }

    /**
     * This function is used to print
     */
    private fun print() {
        // Printing needs the link Print writes to (ActivitiesPrinter's, else Home's auto-connected one)
        // to be connected. Without one the user only gets a toast.
        if ((ActivitiesPrinter.bluetoothSerial ?: ActivitiesHome.bluetoothSerial)?.isConnected() == true) {
            // Sections are sent in header, body, footer order, each through its own Print.init
            // chain, using the current (possibly updated) body.
            Print
                .init(applicationContext)
                .header(jsonMenuResponse!!.getJSONObject("print").getJSONArray("header"))
            Print
                .init(applicationContext)
                .body(jsonMenuResponse!!.getJSONObject("print").getJSONArray("body"))
            Print
                .init(applicationContext)
                .footer(jsonMenuResponse!!.getJSONObject("print").getJSONArray("footer"))
        } else {
            // Shown when neither link exists or the chosen one is not connected.
            Toast.makeText(applicationContext, "Belum terhubung ke printer", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This function is used to create screen capture
     */
    private fun btnShare() {
        // Hides the back icon and action row so the capture shows only the receipt.
        findViewById<ImageView>(R.id.ivBack).visibility = View.GONE
        findViewById<LinearLayout>(R.id.linearAction).visibility = View.GONE

        // Posting defers the capture to the view's message queue, after the views have been
        // hidden; both are shown again once the image is saved.
        findViewById<LinearLayout>(R.id.linearPrint).post {
            findViewById<LinearLayout>(R.id.linearPrint).isDrawingCacheEnabled = true
            findViewById<LinearLayout>(R.id.linearPrint).buildDrawingCache()
            val bitmap = findViewById<LinearLayout>(R.id.linearPrint).drawingCache
            saveImageToInternal(bitmap)
            findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.linearAction).visibility = View.VISIBLE
        }
    }

    /**
     * This function is used to save image to internal
     */
    private fun saveImageToInternal(bitmap: Bitmap) {
        try {
            // The capture always goes to cache/images/image.png and overwrites the last share; the
            // FileProvider authority must cover this path or getUriForFile throws.
            val path = File(applicationContext.cacheDir, "images")
            path.mkdirs()
            val path1 = "$path/image.png"
            val out = FileOutputStream(path1)
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.close()
            // Sharing starts only after a successful write; an IOException is printed and nothing
            // is shared.
            shareImage()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * This function is used to share image
     */
    private fun shareImage() {
        val imagePath = File(applicationContext.cacheDir, "images")
        val newFile = File(imagePath, "image.png")
        // Builds a content URI for the saved file from the authority in app_authorities.
        val contentUri = FileProvider.getUriForFile(applicationContext, getString(R.string.app_authorities), newFile)

        if (contentUri != null) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            // Grants the receiving app read access to the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The MIME type comes from the content resolver, i.e. from the FileProvider.
            shareIntent.setDataAndType(contentUri, contentResolver.getType(contentUri))
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)))
        } else {
            Toast.makeText(applicationContext, "Gagal Share", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        // Back only finishes this screen; screens listed in act_close were already finished in
        // onCreate.
        finish()
    }

    override fun onDestroy() {
        // The null-safe call skips unregistering when the receiver was never created; this runs
        // before super.onDestroy.
        notificationsUpdate?.let { LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(it) }
        super.onDestroy()
    }
}
