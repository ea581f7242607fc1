/*
 * Runs a screen that collects an item's weight, item count, three dimensions and an optional
 * insured value, and keeps a JSON request and a saved copy in sharedPref in step with every edit.
 * onCreate calls objCall, which runs in order: declaration (reads the screen's parameter block
 * from the "data" extra), defaults (merges the saved draft with the incoming request and refills
 * the form), styling, and listener wiring. Each text watcher writes its field into request and
 * sharedPref. Weight edits are routed through tvCalcWeight, whose own watcher turns them into a
 * chargeable weight. objActionNext validates request and passes it on to the next screen, and
 * onBackPressed saves it as the draft.
 */
package com.garranex.manis.mobile.payment.v3

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.helpers.Stylers

import java.text.NumberFormat

import kotlinx.android.synthetic.main.v3_activities_sap_item_details.*

import org.json.JSONObject

@Suppress("DEPRECATION")
class ActivitiesSapItemDetails: ActivitiesMaster()
{
    /**
     * Parses the "data" extra again on every read; the inner "mParameter" string is itself JSON
     * text, which objDeclarationParameter parses once more.
     */
    private val mParameter: String get() {
        return JSONObject(intent.getStringExtra("data")).getString("mParameter")
    }
    /**
     * Key into the parameter JSON, e.g. "ActivitiesSapItemDetails" becomes "ActSapItemDetails".
     */
    override var className: String = javaClass.simpleName.replace("Activities", "Act")
    override var parameter: JSONObject = JSONObject()
    /**
     * Working shipment request; it is built in objDefaultRequest, changed by the listeners, and
     * sent on or saved as the draft.
     */
    var request: JSONObject = JSONObject()

    companion object {
        // Set in objDeclarationInit on each create, so it points at the latest instance of this
        // screen.
        lateinit var activities: AppCompatActivity
        var isActive: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activities_sap_item_details)
        objCall()
    }

    /**
     * Order matters: parameter must exist before the toolbar reads it, and the form is filled
     * before any watcher is attached, so the initial setText calls do not write back into request
     * or sharedPref.
     */
    override fun objCall()
    {
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration()
    {
        objDeclarationInit()
        objDeclarationParameter()
    }

    override fun objDeclarationInit()
    {
        isActive = true
        activities = this@ActivitiesSapItemDetails
    }

    override fun objDeclarationParameter()
    {
        // Keeps only this screen's section of the parameter JSON; toolbar text, messages,
        // insurance rates and cpwm are all read from it.
        parameter = JSONObject(mParameter).getJSONObject(className)
    }

    override fun objDefault()
    {
        objDefaultRequest()
        objDefaultToolbar()
        objDefaultForm()
    }

    private fun objDefaultRequest()
    {
        // Starts from the saved draft when one exists, otherwise from the request passed in by the
        // previous screen.
        request = JSONObject(if (sharedPref["sap_item_details"].isNullOrEmpty()) intent.getStringExtra("request") else sharedPref["sap_item_details"])
        val lastRequest = JSONObject(intent.getStringExtra("request"))

        // Incoming values overwrite the draft for every key except volumetric and item_value, so
        // fresh upstream data such as district codes wins while the user's dimensions and item
        // value survive. getString turns non-string values into text, so numbers are stored back
        // as strings.
        for (rKey in lastRequest.keys())
            if (rKey != "volumetric" && rKey != "item_value")
                request.put(rKey, lastRequest.getString(rKey))
    }

    override fun objDefaultToolbar()
    {
        toolbarTitle.text = parameter.getJSONObject("text").getString("title")
        tvDescription.text = parameter.getJSONObject("text").getString("description")
        toolbar.setNavigationIcon(R.mipmap.icon_arrow_back)

        toolbar.contentInsetStartWithNavigation = 0
    }

    override fun objDefaultForm()
    {
        // Only an exact "0" is blanked, so a zero weight shows as an empty field, while "10" stays
        // "10".
        etWeight.setText(sharedPref["sap_item_weight"].replace("^0$".toRegex(), ""))
        etTotalItem.setText(sharedPref["sap_item_total_item"].replace("^0$".toRegex(), ""))

        etVolumeP.setText(sharedPref["sap_item_volume_P"])
        etVolumeL.setText(sharedPref["sap_item_volume_L"])
        etVolumeT.setText(sharedPref["sap_item_volume_T"])

        etItemValue.setText(sharedPref["sap_item_item_value"])

        // "2" means insured and "1" means not insured, the same codes objActionInsurance writes.
        chkInsurance.isChecked = sharedPref["sap_item_insurance_flag"] == "2"
        if (chkInsurance.isChecked)
        {
            clItemValue.visibility = View.VISIBLE
            clCalcInsurance.visibility = View.VISIBLE
        }
    }

    override fun objStylish()
    {
        // In this method color[2] colours the status bar and color[0] the toolbar. The status bar
        // colour is only set on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.statusBarColor = Color.parseColor(color[2])

        objStylishToolbar()
        objStylishTextColor()
        objStylishForm()
        objStylishFont()
        objStylishAnimation()
    }

    override fun objStylishToolbar() { toolbar.setBackgroundColor(Color.parseColor(color[0])) }

    private fun objStylishTextColor()
    {
        etWeight.setTextColor(Color.parseColor(color[1]))
        etTotalItem.setTextColor(Color.parseColor(color[1]))

        etVolumeP.setTextColor(Color.parseColor(color[1]))
        etVolumeL.setTextColor(Color.parseColor(color[1]))
        etVolumeT.setTextColor(Color.parseColor(color[1]))
        tvCalcWeight.setTextColor(Color.parseColor(color[1]))

        etItemValue.setTextColor(Color.parseColor(color[1]))
        tvCalcInsurance.setTextColor(Color.parseColor(color[1]))
    }

    override fun objStylishForm()
    {
        chkInsurance.buttonTintList = ColorStateList.valueOf(Color.parseColor(color[0]))
        // Passes three theme colours and eight corner radii of 75 to the 3D button styler.
        Stylers.button3D(btnProcess, intArrayOf(Color.parseColor(color[0]), Color.parseColor(color[1]), Color.parseColor(color[2])), floatArrayOf(75F, 75F, 75F, 75F, 75F, 75F, 75F, 75F))
    }

    override fun objStylishFont()
    {
        // Fonts are looked up by defaultFont plus a "_first", "_second" or "_third" suffix.
        toolbarTitle.typeface = fonts[defaultFont + "_second"]
        tvDescription.typeface = fonts[defaultFont + "_third"]
        tvWeightLabel.typeface = fonts[defaultFont + "_first"]
        etWeight.typeface = fonts[defaultFont + "_second"]
        tvWeightType.typeface = fonts[defaultFont + "_third"]
        tvTotalItemLabel.typeface = fonts[defaultFont + "_first"]
        etTotalItem.typeface = fonts[defaultFont + "_second"]
        tvTotalItemType.typeface = fonts[defaultFont + "_third"]
        tvVolumeLabel.typeface = fonts[defaultFont + "_first"]
        etVolumeP.typeface = fonts[defaultFont + "_second"]
        etVolumeL.typeface = fonts[defaultFont + "_second"]
        etVolumeT.typeface = fonts[defaultFont + "_second"]
        tvCalcWeightLabel.typeface = fonts[defaultFont + "_first"]
        tvCalcWeight.typeface = fonts[defaultFont + "_second"]
        tvCalcWeightType.typeface = fonts[defaultFont + "_third"]
        chkInsurance.typeface = fonts[defaultFont + "_second"]
        tvItemValueLabel.typeface = fonts[defaultFont + "_first"]
        etItemValue.typeface = fonts[defaultFont + "_second"]
        tvCalcInsuranceLabel.typeface = fonts[defaultFont + "_first"]
        tvCalcInsurance.typeface = fonts[defaultFont + "_second"]
        btnProcess.typeface = fonts[defaultFont + "_third"]
    }

    private fun objStylishAnimation()
    {
        Animation.ttbAlphaTranslate(frameTitle, 0L)
        // Rows slide in 150 ms apart; the item value and insurance rows are animated only when
        // insurance is checked, because only then are they visible.
        Animation.ltrAlphaTranslate(clWeight, 0L)
        Animation.ltrAlphaTranslate(clTotalItem, 150L)
        Animation.ltrAlphaTranslate(clVolume, 300L)
        Animation.ltrAlphaTranslate(clCalcWeight, 450L)
        Animation.ltrAlphaTranslate(clInsurance, 600L)
        if (chkInsurance.isChecked) Animation.ltrAlphaTranslate(clItemValue, 750L)
        if (chkInsurance.isChecked) Animation.ltrAlphaTranslate(clCalcInsurance, 1000L)
        Animation.ttbAlphaTranslate(btnProcess, 1200L)
    }

    override fun objAction()
    {
        objActionToolbar()
        objActionWeight()
        objActionTotalItem()
        objActionVolume()
        objActionCalcWeight()
        objActionInsurance()
        objActionItemValue()
    }

    private fun objActionToolbar()
    {
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun objActionWeight()
    {
        etWeight.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Stores the raw typed weight first; copying it into tvCalcWeight below fires that
                // view's watcher, which may replace it with the chargeable weight.
                request.put("weight", s.toString())
                sharedPref["sap_item_weight"] = s.toString()

                tvCalcWeight.text = s.toString()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun objActionTotalItem()
    {
        etTotalItem.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                request.put("total_item", s.toString())
                sharedPref["sap_item_total_item"] = s.toString()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun objActionVolume()
    {
        etVolumeP.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The dimensions are held as one "PxLxT"-style string, and each field replaces its
                // own slot. For example, typing 10 into P turns "PxLxT" into "10xLxT".
                val volumetric = request.getString("volumetric").split("x").toTypedArray()
                volumetric[0] = s.toString()
                request.put("volumetric", volumetric.joinToString("x"))
                sharedPref["sap_item_volume_P"] = s.toString()

                // Re-setting the calculated weight from etWeight fires the tvCalcWeight watcher,
                // so the chargeable weight is worked out again with the new dimension.
                tvCalcWeight.text = etWeight.text
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        etVolumeL.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val volumetric = request.getString("volumetric").split("x").toTypedArray()
                volumetric[1] = s.toString()
                request.put("volumetric", volumetric.joinToString("x"))
                sharedPref["sap_item_volume_L"] = s.toString()

                tvCalcWeight.text = etWeight.text
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        etVolumeT.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val volumetric = request.getString("volumetric").split("x").toTypedArray()
                volumetric[2] = s.toString()
                request.put("volumetric", volumetric.joinToString("x"))
                sharedPref["sap_item_volume_T"] = s.toString()

                tvCalcWeight.text = etWeight.text
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun objActionCalcWeight()
    {
        // Parses the shown text (blank counts as 0) and stores it as the weight. If
        // calculateWeight gives more, the larger value is shown, which runs this watcher a second
        // time. That pass stores the larger value and stops, because the result is no longer
        // greater. Example: weight 2 with 30x40x50 on a "reg" service gives 10, so request weight
        // becomes "10". Non-numeric text is logged, and request is left unchanged for that pass.
        tvCalcWeight.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    val weight = if (s.toString().isEmpty()) 0 else s.toString().toInt()
                    request.put("weight", weight.toString().replace("^0$".toRegex(), ""))
                    sharedPref["sap_item_weight"] = weight.toString().replace("^0$".toRegex(), "")

                    val calcWeight = calculateWeight()
                    if (calcWeight > weight) tvCalcWeight.text = calcWeight.toString()
                } catch (e: NumberFormatException) { Crashlytics.logException(e) }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Runs the watcher once at start so request and sharedPref hold the chargeable weight as
        // soon as the screen opens.
        tvCalcWeight.text = etWeight.text
    }

    private fun objActionInsurance()
    {
        // Toggles the item value and insurance rows and records the flag as "2"/"1" in sharedPref
        // and as 2/1 in request.
        chkInsurance.setOnCheckedChangeListener { _, b ->
            clItemValue.visibility = if (b) View.VISIBLE else View.GONE
            clCalcInsurance.visibility = if (b) View.VISIBLE else View.GONE

            sharedPref["sap_item_insurance_flag"] = if (b) "2" else "1"
            request.put("insurance_flag", if (b) 2 else 1)
        }
        // The listener does not fire for the starting state, so an unchecked box writes the "not
        // insured" flag here. A checked box leaves whatever flag request already holds.
        if (!chkInsurance.isChecked) {
            sharedPref["sap_item_insurance_flag"] = "1"
            request.put("insurance_flag", 1)
        }
    }

    private fun objActionItemValue()
    {
        etItemValue.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // When insured, the type code is the "document" one for shipment type "SHTDC" and the
            // "packet" one otherwise. The value is item_value times percentage, truncated to Int,
            // plus admin. Example: item 20000, percentage 0.5 and admin 1000 give 10000 + 1000 =
            // 11000.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                request.put("item_value", s.toString())
                sharedPref["sap_item_item_value"] = s.toString()

                if (chkInsurance.isChecked) {
                    val insurance = parameter.getJSONObject("insurance")
                    request.put("insurance_type_code", if (request.getString("shipment_type_code") == "SHTDC") insurance.getJSONObject("type").getString("document") else insurance.getJSONObject("type").getString("packet"))
                    if (request.getString("item_value").isNotEmpty()) {
                        request.put("insurance_value", (request.getString("item_value").toFloat() * insurance.getString("percentage").toFloat()).toInt() + parameter.getJSONObject("insurance").getInt("admin"))
                        tvCalcInsurance.text = request.getString("insurance_value")
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // Setting the text after the watcher is attached runs the insurance calculation once for
        // the restored item value.
        etItemValue.setText(sharedPref["sap_item_item_value"])
    }

    /**
     * Runs the checks in order: weight, item count, dimensions, item value when insured, minimum
     * item value, then the cpwm rule. The first failure shows a message and returns without moving
     * on.
     */
    fun objActionNext(view: View)
    {
        // Default-locale number format used to show the minimum item value in its message.
        @Suppress("LocalVariableName") val ID = NumberFormat.getNumberInstance()
        val toastMsgLang = parameter.getJSONObject("text").getJSONObject("message")

        if (request.isNull("weight") || request.getString("weight").isEmpty()) {
            // The "empty" message template has its "$label" replaced with the missing field's
            // label.
            Toast.makeText(applicationContext, toastMsgLang.getJSONObject("empty").getString("general").replace("\$label", getString(R.string.act_sap_item_details_weight_label)), Toast.LENGTH_SHORT).show()
            return
        }

        if (request.isNull("total_item") || request.getString("total_item").isEmpty()) {
            Toast.makeText(applicationContext, toastMsgLang.getJSONObject("empty").getString("general").replace("\$label", getString(R.string.act_sap_item_details_total_item_label)), Toast.LENGTH_SHORT).show()
            return
        }

        // Only the untouched placeholder is rejected; a partly filled value such as "10xLxT"
        // passes this check.
        if (request.getString("volumetric") == "PxLxT") {
            Toast.makeText(applicationContext, toastMsgLang.getJSONObject("empty").getString("general").replace("\$label", getString(R.string.act_sap_item_details_volume_label)), Toast.LENGTH_SHORT).show()
            return
        }

        if (request.getString("insurance_flag") == "2" && ((request.isNull("item_value") || request.getString("item_value").isEmpty())))
        {
            Toast.makeText(applicationContext, toastMsgLang.getJSONObject("empty").getString("general").replace("\$label", getString(R.string.act_sap_item_details_item_value_label)), Toast.LENGTH_SHORT).show()
            return
        }

        // Item value is parsed as a Double here, so values larger than Int or with decimals are
        // compared as well.
        if (request.getString("insurance_flag") == "2" && (request.getString("item_value").toDouble() < parameter.getJSONObject("insurance").getInt("min_item_value")))
        {
            // The minimum is read as a string, converted to Int and then to Double only so
            // NumberFormat can format it.
            Toast.makeText(applicationContext, toastMsgLang.getString("insurance_min_item_value").replace("\$price", ID.format(parameter.getJSONObject("insurance").getString("min_item_value").toInt().toDouble())), Toast.LENGTH_LONG).show()
            return
        }

        // A weight below cpwm is refused only when pickup and shipper districts differ. The
        // snackbar allows seven lines for a long message, and its action goes back.
        if (request.getInt("weight") < parameter.getInt("cpwm") && request.getString("shipper_district_code") != request.getString("pickup_district_code"))
        {
            val cpwm = Snackbar.make(background, toastMsgLang.getString("cpwm"), Snackbar.LENGTH_LONG)
            val sbView = cpwm.view
            sbView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).maxLines = 7
            cpwm.setAction(getString(R.string.act_sap_item_details_cpwm_action)) { onBackPressed() }
            cpwm.show()
            return
        }

        request.put("quantity", "1")
        val intent = Intent()
        // When pickup and shipper districts match, the pickup step is skipped and the shipper's
        // contact is copied as the pickup contact, with email and postal code copied only if
        // present. Otherwise the user goes to the pickup details screen.
        if (request.getString("pickup_district_code") == request.getString("shipper_district_code")) {
            intent.setClass(this, ActivitiesSapReceiverDetails::class.java)
            request.put("pickup_name", request.getString("shipper_name"))
            request.put("pickup_address", request.getString("shipper_address"))
            request.put("pickup_phone", request.getString("shipper_phone"))
            if (!request.isNull("shipper_email"))  request.put("pickup_email", request.getString("shipper_email"))
            if (!request.isNull("shipper_postal_code")) request.put("pickup_postal_code", request.getString("shipper_postal_code"))
        } else intent.setClass(this, ActivitiesSapPickupDetails::class.java)
        // Reaching this with weight below cpwm means the districts match, because the check above
        // returns otherwise. The saved shipper district name is then used as the pickup address
        // detail.
        if (request.getInt("weight") < parameter.getInt("cpwm"))
            request.put("pickup_address_detail", sharedPref["sap_shipper_district_name"])
        // Saves the draft before leaving, so coming back to this screen restores it.
        sharedPref["sap_item_details"] = request.toString()

        // Passes the same "data" extra along so the next screen can find its own parameter
        // section.
        intent.putExtra("data", getIntent().getStringExtra("data"))
        intent.putExtra("request", request.toString())
        startActivity(intent); overridePendingTransition(R.anim.all_in, R.anim.all_out)
    }

    // Chargeable weight: the larger of the entered weight and the volumetric weight
    private fun calculateWeight(): Int
    {
        // The divisor is 6000 when the lowercased service code contains "reg" or "ods", otherwise
        // 4000. Example: 30x40x50 = 60000 gives 10 with 6000, or 15 with 4000, using integer
        // division.
        val weightDivider = if (request.getString("service_type_code").toLowerCase().contains("reg|ods".toRegex())) 6000 else 4000

        // Blank fields count as 0, so leaving any one dimension empty makes the volumetric weight
        // 0 and the entered weight is used.
        val w = if (etWeight.text.isNullOrEmpty()) 0 else etWeight.text.toString().toInt()
        val p = if (etVolumeP.text.isNullOrEmpty()) 0 else etVolumeP.text.toString().toInt()
        val l = if (etVolumeL.text.isNullOrEmpty()) 0 else etVolumeL.text.toString().toInt()
        val t = if (etVolumeT.text.isNullOrEmpty()) 0 else etVolumeT.text.toString().toInt()
        val volumetric = (p * l * t) / weightDivider

        return if (volumetric > w) volumetric else w
    }

    override fun onBackPressed()
    {
        // Saves the current request as the draft, which objDefaultRequest picks up the next time
        // this screen opens.
        sharedPref["sap_item_details"] = request.toString()
        finish(); overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
