/*
 * An activity screen that fills in ActivitiesMaster's staged hooks (declaration, defaults,
 * styling, actions), with most hooks left empty. objCall runs the stages in a fixed order, and
 * objDeclarationInit publishes the running instance through the companion field. The progress
 * helpers swap which of frameStepper and frameProgressBar is shown, and start or cancel a sliding
 * animation on ivProgressBar.
 */
package com.garranex.manis.mobile.payment.v2

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.appcompat.app.AppCompatActivity
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import kotlinx.android.synthetic.main.activities_pesawat.*
import org.json.JSONObject

class ActivitiesPesawat : ActivitiesMaster() {

    /**
     * Drops the "Activities" prefix from the runtime class name, e.g. "ActivitiesPesawat" becomes
     * "ActPesawat".
     */
    override var className = javaClass.simpleName.replace("Activities", "Act")
    override var parameter = JSONObject()

    companion object {
        // Holds the last instance that ran objDeclarationInit; reading it before then throws
        // UninitializedPropertyAccessException.
        lateinit var activity: AppCompatActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activities_pesawat)
    }

    override fun objCall() {
        // Declarations run first so that the later stages see the fields they set.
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
        activity = this
    }

    override fun objDeclarationParameter() {

    }

    override fun objDeclarationHelpers() {
        objDeclarationHelpersObjDefaults()
    }

    private fun objDeclarationHelpersObjDefaults() {
        // Builds the helper from the application context and the current parameter object.
        objectsDefaults = ObjectsDefaults(applicationContext, parameter)
    }

    override fun objDefault() {
        objDefaultProgressBar()
        objDefaultForm()
        objDefaultHint()
        objDefaultText()
    }

    override fun objDefaultToolbar() {
        objectsDefaults.toolbar(toolbar, toolbarTitle, toolbarSubTitle)
    }

    override fun objDefaultProgressBar() {
        // Slides the image horizontally from 0 to 80.3 pixels in 300 ms and repeats forever.
        val transAnimUp = TranslateAnimation(0f, 80.3f, 0f, 0f)
        transAnimUp.duration = 300
        transAnimUp.repeatCount = Animation.INFINITE

        // Attaching the animation does not run it; startProgressBar starts it.
        ivProgressBar.animation = transAnimUp
    }

    private fun startProgressBar() {
        frameStepper.visibility = View.GONE
        frameProgressBar.visibility = View.VISIBLE

        // Rebuilds the animation if it has been cleared, so the start call below never runs on
        // null.
        if (ivProgressBar.animation == null) objDefaultProgressBar()
        ivProgressBar.animation.start()
    }

    private fun stopProgressBar() {
        frameStepper.visibility = View.VISIBLE
        frameProgressBar.visibility = View.GONE

        if (ivProgressBar.animation != null) {
            ivProgressBar.animation.cancel()
        }
    }

    override fun objDefaultForm() {

    }

    override fun objDefaultHint() {

    }

    override fun objDefaultText() {

    }

    override fun objStylish() {

    }

    override fun objStylishBackground() {

    }

    override fun objStylishForm() {

    }

    override fun objStylishFont() {

    }

    override fun objAction() {

    }
}
