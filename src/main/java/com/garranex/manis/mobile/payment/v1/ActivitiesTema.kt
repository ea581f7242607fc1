/*
 * Lets the user edit three theme colours (default, pressed, border) with red, green and blue
 * sliders, pick a box or circle menu layout and a light or dark transaction theme, and store these
 * choices through sharedPreferences. onCreate runs three phases in a fixed order. The Default
 * methods read the intent JSON, build objectsDefaults and fill the views from the current colours
 * and preferences. The Stylish methods apply colours and fonts, and the Action methods attach
 * listeners last, so the values set earlier trigger no saves and no recreation of home. tvStatus
 * holds the title of the swatch being edited and sends slider changes to that swatch, and colours
 * are stored only after the popup is confirmed.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage

import org.json.JSONObject

class ActivitiesTema : ActivitiesMaster() {

    /**
     * Parsed from the "data" intent extra in objectsDefaultJson and later passed to PopupMessage
     * when asking for confirmation.
     */
    lateinit var data : JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_tema)

        // objects
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    // Objects Default
    private fun objectsDefault() {
        // Must run first because it sets jsonMParameter, className and objectsDefaults, which the
        // toolbar, description and layout steps below read.
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultDescription()
        objectsDefaultTheme()
        objectsDefaultLayout()
        objectsDefaultTransaction()
    }
    private fun objectsDeclaration() {
        // Lower-cases the simple class name and swaps "activities" for "act_", so "ActivitiesTema"
        // becomes "act_tema". objectsDefaultLayout builds its parameter key from this value.
        className = this@ActivitiesTema.javaClass.simpleName.lowercase().replace("activities","act_")
        jsonMParameter.put("className",className)

        objectsDefaults = ObjectsDefaults(applicationContext,jsonMParameter)
    }
    private fun objectsDefaultJson() {
        data = JSONObject(intent.getStringExtra("data"))
        // getString throws JSONException when "mParameter" is absent, and its value must itself be
        // JSON text.
        jsonMParameter = JSONObject(data.getString("mParameter"))

        objectsDeclaration()
    }
    private fun objectsDefaultToolbar() {
        objectsDefaults.toolbar(findViewById(R.id.toolbar) as Toolbar, findViewById(R.id.toolbarTitle) as TextView, findViewById(R.id.toolbarSubTitle) as TextView)
    }
    private fun objectsDefaultDescription() {
        objectsDefaults.Description(findViewById(R.id.tvDescription) as TextView)
    }
    private fun objectsDefaultTheme() {
        // color holds three "#RRGGBB" strings: index 0 is default, 1 is pressed and 2 is border.
        // After the '#' is dropped, each pair of hex digits is one channel, so "#3366CC" gives 51,
        // 102 and 204. Fewer than six digits makes substring throw.
        val defaultColor = color[0]!!.replace("#","")
        val pressedColor = color[1]!!.replace("#","")
        val borderColor = color[2]!!.replace("#","")

        val defaultRed = defaultColor.substring(0,2).toInt(16)
        val defaultGreen = defaultColor.substring(2,4).toInt(16)
        val defaultBlue = defaultColor.substring(4,6).toInt(16)

        val pressedRed = pressedColor.substring(0,2).toInt(16)
        val pressedGreen = pressedColor.substring(2,4).toInt(16)
        val pressedBlue = pressedColor.substring(4,6).toInt(16)

        val borderRed = borderColor.substring(0,2).toInt(16)
        val borderGreen = borderColor.substring(2,4).toInt(16)
        val borderBlue = borderColor.substring(4,6).toInt(16)

        findViewById<TextView>(R.id.tvDefault).setBackgroundColor(Color.rgb(defaultRed,defaultGreen,defaultBlue))
        findViewById<TextView>(R.id.tvPressed).setBackgroundColor(Color.rgb(pressedRed,pressedGreen,pressedBlue))
        findViewById<TextView>(R.id.tvBorder).setBackgroundColor(Color.rgb(borderRed,borderGreen,borderBlue))

        findViewById<TextView>(R.id.tvDefault).text = "RGB($defaultRed,$defaultGreen,$defaultBlue)"
        findViewById<TextView>(R.id.tvPressed).text = "RGB($pressedRed,$pressedGreen,$pressedBlue)"
        findViewById<TextView>(R.id.tvBorder).text = "RGB($borderRed,$borderGreen,$borderBlue)"
        // Sliders store each channel minus one, and the listener adds one back, so red 51 is
        // stored as progress 50 and read as 51. The listener is not attached yet, so these changes
        // repaint no swatch.
        findViewById<SeekBar>(R.id.seekBarRed).progress = defaultRed-1
        findViewById<SeekBar>(R.id.seekBarGreen).progress = defaultGreen-1
        findViewById<SeekBar>(R.id.seekBarBlue).progress = defaultBlue-1
    }
    private fun objectsDefaultLayout() {
        // The key is built from className, giving "act_tema_layout_menu_status", and getBoolean
        // throws if mParameter lacks it. When the value is false, no layout radio button is
        // preselected here.
        val isLayoutMenu = jsonMParameter.getBoolean("${className}_layout_menu_status")
        if (isLayoutMenu) {
            findViewById<LinearLayout>(R.id.linearLayout).visibility = View.VISIBLE
            // An unset or empty preference counts as "box", and any other stored value checks
            // circle.
            if (sharedPreferences.getPreferences("fragments_menu_layout_menu").isNullOrEmpty() || sharedPreferences.getPreferences("fragments_menu_layout_menu") == "box")
                findViewById<RadioButton>(R.id.rbLayoutBox).isChecked = true
            else
                findViewById<RadioButton>(R.id.rbLayoutCircle).isChecked = true

        }
    }
    private fun objectsDefaultTransaction() {
        // Same rule: empty or "light" checks light, and anything else checks dark. Because no
        // listener exists yet, checking a button here writes nothing back.
        if (sharedPreferences.getPreferences("fragments_transaction_theme").isNullOrEmpty() || sharedPreferences.getPreferences("fragments_transaction_theme") == "light")
            findViewById<RadioButton>(R.id.rbTransactionLight).isChecked = true
        else
            findViewById<RadioButton>(R.id.rbTransactionDark).isChecked = true
    }


    // Objects Stylish
    private fun objectsStylish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // The status bar takes the border colour, color[2], while older API levels keep their
            // default colour.
            window.statusBarColor = Color.parseColor(color[2])

        objectsStylishBackground()
        objectsStylishToolbar()
        objectsStylishTheme()
        objectsStylishLayout()
        objectsStylishTransaction()
        objectsStylishOthers()
    }
    private fun objectsStylishBackground() {
        objectsDefaults.background(findViewById(R.id.background) as LinearLayout)
    }
    private fun objectsStylishToolbar() {
        // The toolbar and the section headers use the default colour color[0]. fontContinuum index
        // 0 goes to the title, 1 to the subtitle and description, and 2 to the rest.
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
        findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[0]
        findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[1]
    }
    private fun objectsStylishTheme() {
        findViewById<FrameLayout>(R.id.frameTheme).setBackgroundColor(Color.parseColor(color[0]))
        findViewById<TextView>(R.id.tvDefault).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvPressed).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvBorder).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvTitleDefault).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvTitlePressed).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvTitleBorder).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvStatus).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvRed).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvGreen).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvBlue).typeface = fontContinuum[2]
    }
    private fun objectsStylishLayout() {
        findViewById<TextView>(R.id.tvLayout).setBackgroundColor(Color.parseColor(color[0]))
        findViewById<TextView>(R.id.tvLayout).typeface = fontContinuum[2]
        findViewById<RadioButton>(R.id.rbLayoutBox).typeface = fontContinuum[2]
        findViewById<RadioButton>(R.id.rbLayoutCircle).typeface = fontContinuum[2]
    }
    private fun objectsStylishTransaction() {
        findViewById<TextView>(R.id.tvTransaction).setBackgroundColor(Color.parseColor(color[0]))
        findViewById<TextView>(R.id.tvTransaction).typeface = fontContinuum[2]
        findViewById<RadioButton>(R.id.rbTransactionLight).typeface = fontContinuum[2]
        findViewById<RadioButton>(R.id.rbTransactionDark).typeface = fontContinuum[2]
    }
    private fun objectsStylishOthers() {
        findViewById<TextView>(R.id.tvDescription).typeface = fontContinuum[1]
    }


    // Objects Action
    private fun objectsAction() {
        // Toolbar navigation goes through onBackPressed, so it leaves without saving colours, just
        // like the back key.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        objectsActionTheme()
        objectsActionLayout()
        objectsActionTransaction()
    }
    private fun objectsActionTheme() {
        // One listener serves all three sliders. Whichever slider moves, it reads all three
        // progress values, adds one to each and repaints only the swatch whose title tvStatus
        // shows. If tvStatus matches no title, slider moves change nothing on screen.
        val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val pRed = findViewById<SeekBar>(R.id.seekBarRed).progress +1
                val pGreen = findViewById<SeekBar>(R.id.seekBarGreen).progress +1
                val pBlue = findViewById<SeekBar>(R.id.seekBarBlue).progress +1

                if (findViewById<TextView>(R.id.tvStatus).text.toString()  == findViewById<TextView>(R.id.tvTitleDefault).text) {
                    findViewById<TextView>(R.id.tvDefault).text = "RGB($pRed,$pGreen,$pBlue)"
                    findViewById<TextView>(R.id.tvDefault).setBackgroundColor(Color.rgb(pRed,pGreen,pBlue))
                } else if (findViewById<TextView>(R.id.tvStatus).text.toString() == findViewById<TextView>(R.id.tvTitlePressed).text) {
                    findViewById<TextView>(R.id.tvPressed).text = "RGB($pRed,$pGreen,$pBlue)"
                    findViewById<TextView>(R.id.tvPressed).setBackgroundColor(Color.rgb(pRed,pGreen,pBlue))
                } else if (findViewById<TextView>(R.id.tvStatus).text.toString() == findViewById<TextView>(R.id.tvTitleBorder).text) {
                    findViewById<TextView>(R.id.tvBorder).text = "RGB($pRed,$pGreen,$pBlue)"
                    findViewById<TextView>(R.id.tvBorder).setBackgroundColor(Color.rgb(pRed,pGreen,pBlue))
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }

        // Selecting a swatch makes it the edit target and loads its RGB label into the sliders.
        // Each progress change fires the listener, so the swatch is repainted after each channel
        // and matches its label again once all three are set.
        findViewById<TextView>(R.id.tvDefault).setOnClickListener {
            findViewById<TextView>(R.id.tvStatus).text = findViewById<TextView>(R.id.tvTitleDefault).text
            // A label of "RGB(0,0,0)" skips loading and leaves the sliders where they are.
            if (findViewById<TextView>(R.id.tvDefault).text.toString() != "RGB(0,0,0)") {
                // Strips "RGB(" and ")" and splits on commas, so "RGB(51,102,204)" becomes
                // ["51","102","204"].
                val prop = findViewById<TextView>(R.id.tvDefault).text.toString().replace("RGB(","").replace(")","").split(",")
                setProgressSeekBar(prop)
            }
        }
        findViewById<TextView>(R.id.tvPressed).setOnClickListener {
            findViewById<TextView>(R.id.tvStatus).text = findViewById<TextView>(R.id.tvTitlePressed).text
            if (findViewById<TextView>(R.id.tvPressed).text.toString() != "RGB(0,0,0)") {
                val prop = findViewById<TextView>(R.id.tvPressed).text.toString().replace("RGB(","").replace(")","").split(",")
                setProgressSeekBar(prop)
            }
        }
        findViewById<TextView>(R.id.tvBorder).setOnClickListener {
            findViewById<TextView>(R.id.tvStatus).text = findViewById<TextView>(R.id.tvTitleBorder).text
            if (findViewById<TextView>(R.id.tvBorder).text.toString() != "RGB(0,0,0)") {
                val prop = findViewById<TextView>(R.id.tvBorder).text.toString().replace("RGB(","").replace(")","").split(",")
                setProgressSeekBar(prop)
            }
        }
        // Both icons open the same confirmation popup: true means reset and false means apply.
        findViewById<ImageView>(R.id.ivThemeReset).setOnClickListener {
            colorConfirmation(true)
        }
        findViewById<ImageView>(R.id.ivThemeApply).setOnClickListener {
            colorConfirmation(false)
        }

        findViewById<SeekBar>(R.id.seekBarRed).setOnSeekBarChangeListener(seekBarChangeListener)
        findViewById<SeekBar>(R.id.seekBarGreen).setOnSeekBarChangeListener(seekBarChangeListener)
        findViewById<SeekBar>(R.id.seekBarBlue).setOnSeekBarChangeListener(seekBarChangeListener)
    }
    private fun objectsActionLayout() {
        // Stores the checked button's tag as the layout preference, the value objectsDefaultLayout
        // compares with "box". It then recreates the home activity through its static reference so
        // the new layout takes effect.
        findViewById<RadioGroup>(R.id.rgLayout).setOnCheckedChangeListener { radioGroup, _ ->
            val selected = findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
            sharedPreferences.setPreferences("fragments_menu_layout_menu",selected.tag.toString())

            ActivitiesHome.activity.recreate()
        }
    }
    private fun objectsActionTransaction() {
        findViewById<RadioGroup>(R.id.rgTransaction).setOnCheckedChangeListener { radioGroup, _ ->
            val selected = findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
            // Only stores the tag; unlike the layout choice, this does not recreate home.
            sharedPreferences.setPreferences("fragments_transaction_theme",selected.tag.toString())
        }
    }

    private fun colorConfirmation(isReset : Boolean) {
        // Nothing is written until the user confirms. Both callbacks cast any to AlertDialog, and
        // the cast throws if it is anything else.
        val popupMessage = PopupMessage.init(activitiesMaster,fontContinuum[2]!!)
        popupMessage.show(data, object : MenuListener {
            override fun cancelExec(any: Any?) {
                val alertDialog = any as AlertDialog
                alertDialog.dismiss()
            }

            override fun continueExec(any: Any?) {
                val alertDialog = any as AlertDialog
                alertDialog.dismiss()

                if (isReset) {
                    // Reset reopens home without writing any colours. Only isCustomColor, set to
                    // "false" once confirmed, decides the palette.
                    sharedPreferences.setPreferences("isCustomColor","false")
                    startHome()
                } else
                    saveColor()
            }
        })
    }
    private fun saveColor() {
        // The flag is set first, and startHome runs only after all three colour keys are stored.
        sharedPreferences.setPreferences("isCustomColor","true")

        // Each swatch background is a ColorDrawable installed by setBackgroundColor, and the cast
        // below relies on that. Array order fixes the key suffixes: default is 1, pressed is 2 and
        // border is 3.
        val objects = arrayOf<Drawable>(findViewById<TextView>(R.id.tvDefault).background,findViewById<TextView>(R.id.tvPressed).background,findViewById<TextView>(R.id.tvBorder).background)
        for ((i,v) in objects.withIndex()) {
            // Masking with 0xFFFFFF drops the alpha byte, so opaque rgb(51,102,204), which is
            // 0xFF3366CC, is saved as "#3366CC", the same form objectsDefaultTheme parses.
            val color = String.format("#%06X", 0xFFFFFF and (v as ColorDrawable).color)
            sharedPreferences.setPreferences("customColor${i+1}",color)
        }
        startHome()
    }
    private fun startHome() {
        val intent = Intent(this@ActivitiesTema,ActivitiesHome::class.java)
        // CLEAR_TASK together with NEW_TASK clears the current task and starts home as its only
        // activity, so home rebuilds with the stored palette.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }
    private fun setProgressSeekBar(prop : List<String>) {
        // Expects three numeric strings and stores each minus one to match the slider offset. A
        // non-numeric string throws NumberFormatException.
        findViewById<SeekBar>(R.id.seekBarRed).progress = prop[0].toInt()-1
        findViewById<SeekBar>(R.id.seekBarGreen).progress = prop[1].toInt()-1
        findViewById<SeekBar>(R.id.seekBarBlue).progress = prop[2].toInt()-1
    }


    /**
     * Closes without saving any slider changes, while the layout and transaction choices were
     * already stored when picked.
     */
    override fun onBackPressed() {
        finish()
        // Called right after finish so the return to the previous screen uses the home_in and
        // home_out animations.
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
