/*
 * Runs a two-step purchase screen for the "digipos_pulsa" service, configured by the JSON section
 * keyed by className. First, the user types or picks a phone number, and btnProducts sends a
 * "product" request. A successful reply locks the number field, fills the product spinner, stores
 * the reply in clProducts.tag and swaps btnProducts for btnProcess. Picking a product and RO fills
 * the price and RO fields. btnProcess then opens the PIN screen, and its result sends a "buy"
 * request whose success opens the finish screen. Whether etMsisdn is enabled acts as the mode flag
 * that every handler checks.
 */
package com.garranex.manis.mobile.payment.v3

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.AdapterView

import com.google.android.material.snackbar.Snackbar
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.adapter.AdapterSpinner
import com.garranex.manis.mobile.payment.v2.helpers.Constants
import com.garranex.manis.mobile.payment.v3.dialog.DialogLoading
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.helpers.Stylers
import com.garranex.manis.mobile.payment.v3.information.App
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.v3.network.Request

import java.text.NumberFormat
import java.util.HashMap

import kotlinx.android.synthetic.main.activities_digipos_pulsa.*

import org.json.JSONException
import org.json.JSONObject

class ActivitiesDigiposPulsa : ActivitiesMaster() {
    /**
     * Holds the whole parsed configuration, not just this screen's section, so it can be handed
     * unchanged to the PIN screen in objActionBtnProcess.
     */
    lateinit var parameterSource: JSONObject
    override var parameter: JSONObject = JSONObject()
    /**
     * Derives the configuration key from the runtime class name, e.g. "ActivitiesDigiposPulsa"
     * becomes "ActDigiposPulsa"; renaming the class changes which config section is read.
     */
    override var className = javaClass.simpleName.replace("Activities", "Act")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_digipos_pulsa)
        // Declaration must run before the other steps, because default, styling and action code
        // all read parameter, and request() needs loading.
        objCall()
    }

    override fun objCall() {
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
        objDeclarationParameter()
        objDeclarationHelpers()
    }

    override fun objDeclarationParameter() {
        // Reading mParameter reparses the "data" intent extra, so a missing extra or a config
        // without this class's key throws here, during onCreate.
        parameterSource = JSONObject(mParameter)
        parameter = parameterSource.getJSONObject(className)
    }

    override fun objDeclarationHelpers() {
        // The timeout is stored as a string in the config and parsed to Long; a non-numeric value
        // throws NumberFormatException before the screen is drawn.
        loading = DialogLoading(this,"#FFFFFF",parameter.getString("timeout").toLong())
    }

    override fun objDefault() {
        objDefaultToolbar()
        objDefaultRO()
    }

    override fun objDefaultToolbar() {
        toolbarTitle.text = parameter.getJSONObject("text").getString("title")
        toolbar.setNavigationIcon(R.mipmap.icon_arrow_back)
        toolbar.contentInsetStartWithNavigation = 0
    }

    private fun objDefaultRO() {
        val mParameter = JSONObject()
        mParameter.put("type","general")
        mParameter.put("disabled_list",0)
        // Positions in the RO spinner line up with the parallel ro.number array, which the buy
        // request reads by spinRO's selected position.
        spinRO.adapter = AdapterSpinner(this,parameter.getJSONObject("ro").getJSONArray("text"),mParameter)
    }

    override fun objStylish() {
        if (Build.VERSION.SDK_INT >= 21) {
            // The status bar colour is only set on API 21 and later, the first level that has
            // Window.setStatusBarColor; older devices keep the theme's bar.
            window.statusBarColor = Color.parseColor(ActivitiesMaster.color[2])
        }
        objStylishToolbar()
        objStylishTextColor()
        objStylishForm()
        objStylishOthers()
        objStylishFont()
        objStylishAnimation()
    }

    override fun objStylishToolbar() {
        toolbar.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
    }

    private fun objStylishTextColor() {
        etMsisdn.setTextColor(Color.parseColor(ActivitiesMaster.color[1]))
    }

    override fun objStylishForm() {
        // Both buttons get the same three palette colours in index order 0, 1, 2 and eight equal
        // float values of 75.
        Stylers.button3D(btnProducts,
            intArrayOf(Color.parseColor(ActivitiesMaster.color[0]),Color.parseColor(ActivitiesMaster.color[1]),Color.parseColor(ActivitiesMaster.color[2])),
            floatArrayOf(75f,75f,75f,75f,75f,75f,75f,75f))
        Stylers.button3D(btnProcess,
            intArrayOf(Color.parseColor(ActivitiesMaster.color[0]),Color.parseColor(ActivitiesMaster.color[1]),Color.parseColor(ActivitiesMaster.color[2])),
            floatArrayOf(75f,75f,75f,75f,75f,75f,75f,75f))
    }

    private fun objStylishOthers() {
        ivContacts.setColorFilter(Color.parseColor(ActivitiesMaster.color[1]), PorterDuff.Mode.SRC_ATOP)
        ivProducts.setColorFilter(R.color.colorTextDisable, PorterDuff.Mode.SRC_ATOP)
    }

    override fun objStylishFont() {
        toolbarTitle.typeface = ActivitiesMaster.fonts["${defaultFont}_second"]
        tvMsisdnLabel.typeface = ActivitiesMaster.fonts["${defaultFont}_first"]
        etMsisdn.typeface = ActivitiesMaster.fonts["${defaultFont}_second"]
        tvProductsLabel.typeface = ActivitiesMaster.fonts["${defaultFont}_first"]
        tvProducts.typeface = ActivitiesMaster.fonts["${defaultFont}_second"]
        tvPriceLabel.typeface = ActivitiesMaster.fonts["${defaultFont}_first"]
        tvPrice.typeface = ActivitiesMaster.fonts["${defaultFont}_second"]
        tvROLabel.typeface = ActivitiesMaster.fonts["${defaultFont}_first"]
        tvRO.typeface = ActivitiesMaster.fonts["${defaultFont}_second"]
        btnProcess.typeface = ActivitiesMaster.fonts["${defaultFont}_third"]
    }

    private fun objStylishAnimation() {
        Animation.ltrAlphaTranslate(clMsisdn, 0)
        Animation.ltrAlphaTranslate(clProducts, 150)
        Animation.ltrAlphaTranslate(clPrice, 300)
        Animation.ltrAlphaTranslate(clRO, 450)
        Animation.ttbAlphaTranslate(btnProducts, 600)
    }

    override fun objAction() {
        // Only the toolbar gets a listener in code; the other handlers are public and take a
        // single View, the shape layout click attributes call.
        objActionToolbar()
    }

    private fun objActionToolbar() {
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * The selection listener is attached only after a product list has loaded, which is when
     * etMsisdn is disabled; performClick still runs in either mode and opens whatever adapter the
     * spinner holds.
     */
    fun objActionCLProducts(view: View) {
        if (!etMsisdn.isEnabled) {
            spinProducts.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // clProducts.tag holds the last successful "product" response set in
                    // onRequest; its adapter.number array is indexed by the same position as the
                    // spinner labels.
                    val obj = clProducts.tag as JSONObject
                    val format = NumberFormat.getNumberInstance()
                    tvProducts.text = format.format(obj.getJSONObject("adapter").getJSONArray("number").getDouble(position))
                    // The price is found by matching nominal strings, not by index: if
                    // number[position] is "10000" and a data entry has nominal "10000" and harga
                    // 10500, tvPrice shows 10500 in the device locale's grouping. With no match,
                    // tvPrice keeps its previous text.
                    for (i in 0 until obj.getJSONArray("data").length()) {
                        val x = obj.getJSONArray("data").getJSONObject(i)
                        // The comparison is textual, so "10000" and "10000.0" would not match even
                        // though they are equal as numbers.
                        if (x.getString("nominal") == obj.getJSONObject("adapter").getJSONArray("number").getString(position)) {
                            tvPrice.text = format.format(x.getDouble("harga"))
                            break
                        }
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            })
        }
        spinProducts.performClick()
    }

    /**
     * The contacts icon has two roles. In entry mode it picks a contact, first asking for
     * READ_CONTACTS on API 23 and later. Once products are loaded it shows the close icon and
     * resets the form back to entry mode.
     */
    fun objActionIvContacts(view: View) {
        if (etMsisdn.isEnabled) {
            if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // When permission is missing, only the request is made; the picker is not opened
                // in this tap.
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 1111)
            }else {
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = Phone.CONTENT_TYPE
                startActivityForResult(intent, 1111)
                overridePendingTransition(R.anim.all_in,R.anim.all_out)
            }
        } else {
            // The two-argument Resources.getColor exists only from API 23, so older devices take
            // the single-argument branch with the same colour resources.
            if (Build.VERSION.SDK_INT >= 23) {
                clMsisdn.setBackgroundColor(Color.WHITE)
                clProducts.setBackgroundColor(resources.getColor(R.color.colorBGDisable,null))
                clPrice.setBackgroundColor(resources.getColor(R.color.colorBGDisable,null))
                clRO.setBackgroundColor(resources.getColor(R.color.colorBGDisable,null))
                tvProductsLabel.setTextColor(resources.getColor(R.color.colorLabelSAP,null))
                tvProducts.setHintTextColor(resources.getColor(R.color.colorLabelSAP,null))
                tvProducts.setTextColor(resources.getColor(R.color.colorLabelSAP,null))
                tvPriceLabel.setTextColor(resources.getColor(R.color.colorLabelSAP,null))
                tvPrice.setHintTextColor(resources.getColor(R.color.colorLabelSAP,null))
                tvPrice.setTextColor(resources.getColor(R.color.colorLabelSAP,null))
                tvROLabel.setTextColor(resources.getColor(R.color.colorLabelSAP,null))
                tvRO.setHintTextColor(resources.getColor(R.color.colorLabelSAP,null))
                tvRO.setTextColor(resources.getColor(R.color.colorLabelSAP,null))
            }else {
                clMsisdn.setBackgroundColor(Color.WHITE)
                clProducts.setBackgroundColor(resources.getColor(R.color.colorBGDisable))
                clPrice.setBackgroundColor(resources.getColor(R.color.colorBGDisable))
                clRO.setBackgroundColor(resources.getColor(R.color.colorBGDisable))
                tvProductsLabel.setTextColor(resources.getColor(R.color.colorLabelSAP))
                tvProductsLabel.setHintTextColor(resources.getColor(R.color.colorLabelSAP))
                tvProducts.setTextColor(resources.getColor(R.color.colorLabelSAP))
                tvPriceLabel.setTextColor(resources.getColor(R.color.colorLabelSAP))
                tvPrice.setHintTextColor(resources.getColor(R.color.colorLabelSAP))
                tvPrice.setTextColor(resources.getColor(R.color.colorLabelSAP))
                tvROLabel.setTextColor(resources.getColor(R.color.colorLabelSAP))
                tvROLabel.setHintTextColor(resources.getColor(R.color.colorLabelSAP))
                tvRO.setTextColor(resources.getColor(R.color.colorLabelSAP))
            }
            // Re-enabling etMsisdn is what turns the product and RO handlers back into no-ops or
            // plain opens. clProducts.tag is left holding the old response until the next product
            // request replaces it.
            etMsisdn.setEnabled(true)
            etMsisdn.setText("")
            ivContacts.setImageResource(R.mipmap.icon_contacts)
            // Clearing the adapter empties the product spinner, so a new lookup is needed before
            // btnProcess can reappear.
            spinProducts.adapter = null
            tvProducts.text = ""
            tvPrice.text = ""
            tvRO.text = ""
            btnProducts.visibility = View.VISIBLE
            btnProcess.visibility = View.GONE
        }
    }

    /**
     * Unlike the product handler, the RO dropdown opens only when the number is locked; in entry
     * mode tapping it does nothing.
     */
    fun objActionCLRO(view: View) {
        if (!etMsisdn.isEnabled) {
            spinRO.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The shown RO text comes from the config's ro.text array at the chosen
                    // position, not from the spinner's adapter.
                    tvRO.text = parameter.getJSONObject("ro").getJSONArray("text").getString(position)
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            })
            spinRO.performClick()
        }
    }

    fun objActionBtnProducts(view: View) {
        val mMessage = parameter.getJSONObject("text").getJSONObject("message")
        // Only emptiness is checked here; the number's format is left for the server to judge.
        if (etMsisdn.text.isEmpty()) {
            // The config message carries a "$label" placeholder that is replaced with the label's
            // current text, so one template serves every field.
            Snackbar.make(background,mMessage.getJSONObject("empty").getString("general").replace("\$label",tvMsisdnLabel.text.toString()),Snackbar.LENGTH_LONG).show()
        }else {
            val mTransaction = JSONObject()
            mTransaction.put("msisdn",etMsisdn.text.toString())
            val obj = JSONObject()
            obj.put("service", "digipos_pulsa")
            obj.put("type","product")
            obj.put("transaction",mTransaction)
            request(obj)
        }
    }

    fun objActionBtnProcess(view: View) {
        val mMessage = parameter.getJSONObject("text").getJSONObject("message")
        // Position 0 counts as no selection, because the first spinner entry is a placeholder; the
        // buy request likewise reads data at position minus one.
        if (spinProducts.selectedItemPosition == 0) {
            Snackbar.make(background,mMessage.getString("unselected").replace("\$label",tvProductsLabel.text.toString()),Snackbar.LENGTH_LONG).show()
        }else {
            val mActivities = Intent(this,ActivitiesPin::class.java)
            mActivities.putExtra("parameter", parameterSource.toString())
            startActivityForResult(mActivities,Constants.RC_PIN)
        }
    }

    private fun request(preRequest: JSONObject) {
        loading.show()
        loading.setTextMessage(parameter.getJSONObject("text").getJSONObject("message").getString("loading"))
        // App.set and Device.set receive the same preRequest object before it is sent, so the
        // payload passed to Request.init is the one they were given.
        App.set(this,preRequest)
        Device.set(this,preRequest)

        val mHelpers = HashMap<String,Any>()
        mHelpers["sharedPreferences"] = ActivitiesMaster.sharedPref
        Request.init(this,preRequest,mHelpers,object : AnyListener {
            // The callback dismisses the loader before parsing, so it closes on success, server
            // failure and malformed replies alike.
            override fun result(vararg objects: Any?) {
                loading.dismiss()
                try {
                    // A null first result becomes the string "null", which JSONObject rejects, so
                    // it lands in the generic error message like any other unparseable reply.
                    val obj = JSONObject(objects[0].toString())
                    // Any status other than "success" shows the server's subtitle; a reply missing
                    // status or subtitle throws JSONException and shows the configured error text
                    // instead.
                    if (obj.getString("status") == "success") {
                        onRequest(preRequest,obj)
                    } else {
                        Snackbar.make(background,obj.getString("subtitle"),Snackbar.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    Snackbar.make(background,parameter.getJSONObject("text").getJSONObject("message").getString("error"),Snackbar.LENGTH_LONG).show()
                }
            }
        }).send(Configurations.init(this).getUrl(),parameter.getString("timeout"))
    }

    private fun onRequest(preRequest: JSONObject, obj: JSONObject) {
        // The reply is routed by the request's type: "product" switches the form into selection
        // mode, and every other type is treated as a completed purchase.
        if (preRequest.getString("type") == "product") {
            // The spinner labels come from the response's adapter.text. Their positions match
            // adapter.number, which the product listener reads, and data is offset by one from
            // them.
            spinProducts.adapter = AdapterSpinner(this,obj.getJSONObject("adapter").getJSONArray("text"),JSONObject().put("type", "general").put("disabled_list", 0))
            if (Build.VERSION.SDK_INT >= 23) {
                clMsisdn.setBackgroundColor(resources.getColor(R.color.colorBGDisable,null))
                tvMsisdnLabel.setTextColor(resources.getColor(R.color.colorLabelSAP,null))
                etMsisdn.setTextColor(resources.getColor(R.color.colorLabelSAP,null))
            }else {
                clMsisdn.setBackgroundColor(resources.getColor(R.color.colorBGDisable))
                tvMsisdnLabel.setTextColor(resources.getColor(R.color.colorLabelSAP))
                etMsisdn.setTextColor(resources.getColor(R.color.colorLabelSAP))
            }
            // Disabling the number field is the mode switch that objActionCLProducts,
            // objActionCLRO and objActionIvContacts check.
            etMsisdn.setEnabled(false)
            ivContacts.setImageResource(R.mipmap.icon_close)
            // Storing the whole response on the view's tag is what later lets the product listener
            // and the buy request read prices and nominals.
            clProducts.tag = obj
            clProducts.setBackgroundColor(Color.WHITE)
            clPrice.setBackgroundColor(Color.WHITE)
            clRO.setBackgroundColor(Color.WHITE)
            tvProductsLabel.setTextColor(Color.parseColor("#303030"))
            tvProducts.setHintTextColor(Color.parseColor(ActivitiesMaster.color[0]))
            tvProducts.setTextColor(Color.parseColor(ActivitiesMaster.color[0]))
            tvPriceLabel.setTextColor(Color.parseColor("#303030"))
            tvPrice.setHintTextColor(Color.parseColor(ActivitiesMaster.color[0]))
            tvPrice.setTextColor(Color.parseColor(ActivitiesMaster.color[0]))
            tvROLabel.setTextColor(Color.parseColor("#303030"))
            tvRO.setHintTextColor(Color.parseColor(ActivitiesMaster.color[0]))
            tvRO.setTextColor(Color.parseColor(ActivitiesMaster.color[0]))
            btnProducts.visibility = View.GONE
            btnProcess.visibility = View.VISIBLE
        }else {
            // The finish screen's settings come from the ActFinish section of the same mParameter
            // string, and the raw buy response is passed along with an empty request extra.
            val obj1 = JSONObject(mParameter).getJSONObject("ActFinish")
            obj1.put("mParameter",obj1.getString("mParameter"))
            val mActivities = Intent(this,com.garranex.manis.mobile.payment.v1.ActivitiesFinish::class.java)
            mActivities.putExtra("data", obj1.toString())
            mActivities.putExtra("request", "")
            mActivities.putExtra("response", obj.toString())
            startActivity(mActivities)
            // finish() removes this screen, so going back from the finish screen skips the
            // purchase form.
            finish()
        }
    }

    private val mParameter: String get() {
        // Each read reparses the intent extra; the !! throws if the "data" extra is absent.
        val obj = JSONObject(intent.getStringExtra("data")!!)
        return obj.getString("mParameter")
    }

    // 1111: contact picker result, 33: PIN entry result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null result Intent, such as a cancelled picker, is ignored for both request codes.
        if (data != null) {
            if (requestCode == 1111 && resultCode == RESULT_OK) {
                // A picker result with no content Uri throws here instead of leaving the number
                // unchanged.
                val contactData: Uri = data.data ?: throw NullPointerException()
                val c = application.contentResolver.query(contactData, null, null, null, null)
                if (c != null && c.moveToFirst()) {
                    val num = c.getString(c.getColumnIndex(Phone.NUMBER))
                    // The replacements run in order. "+62 812-3456 (789)" first loses spaces,
                    // dashes and the plus, giving "628123456(789)". The leading 62 then becomes 0,
                    // and the parentheses go last, giving "08123456789". Because parentheses are
                    // stripped after the prefix check, "(62)812" ends as "62812" and keeps its 62.
                    val x = num.replace(" ", "").replace("-", "").replace("+", "").replace(Regex("^62"), "0").replace("(", "").replace(")", "")
                    etMsisdn.setText(x)
                }
            } else if (requestCode == Constants.RC_PIN && resultCode == Constants.RC_PIN) {
                val recProduct  = clProducts.tag as JSONObject
                val obj = JSONObject()
                val mData = JSONObject()
                mData.put("pin", data.getStringExtra("pin"))
                // The RO code is read from ro.number at spinRO's position, the array parallel to
                // the ro.text labels.
                mData.put("ro",parameter.getJSONObject("ro").getJSONArray("number").getString(spinRO.selectedItemPosition))
                mData.put("msisdn",etMsisdn.text.toString())
                // Spinner position 0 is the placeholder, so product data is read at position minus
                // one, e.g. position 3 uses data[2]. With no product chosen, nominal and harga are
                // simply omitted.
                if (spinProducts.selectedItemPosition > 0) {
                    mData.put("nominal",recProduct.getJSONArray("data").getJSONObject(spinProducts.selectedItemPosition - 1).getString("nominal"))
                    mData.put("harga",recProduct.getJSONArray("data").getJSONObject(spinProducts.selectedItemPosition - 1).getString("harga"))
                }
                obj.put("service", "digipos_pulsa")
                obj.put("type","buy")
                obj.put("transaction",mData)
                request(obj)
            }
        }
    }

    /**
     * The toolbar's back arrow routes here as well, so both exits close the screen with the home
     * transition.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.home_in,R.anim.home_out)
    }
}
