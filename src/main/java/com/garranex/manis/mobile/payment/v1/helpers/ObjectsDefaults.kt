/*
 * Styles a screen's common widgets (toolbar, background, step indicator and description) from one
 * JSON parameter object. Most lookups take the object's "className" value as a prefix, so one
 * object can hold settings for several screens. For example, className "login" makes toolbar()
 * read "login_title" and "login_subtitle". The background path can fetch a remote image through
 * the MySingleton image loader and store it in this instance's bitmapCache. applyBackground then
 * reads the bitmap back from that cache by its URL.
 */
package com.garranex.manis.mobile.payment.v1.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.volley.BitmapCache
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONException
import org.json.JSONObject

/**
 * The suppression covers setBackgroundDrawable, used on the pre-API-16 branch.
 */
@Suppress("DEPRECATION")
class ObjectsDefaults(context: Context, mParameter: JSONObject) {

    val context = context
    private val mParameter = mParameter
    /**
     * Per-instance cache keyed by the resolved background URL. background() fills it and
     * applyBackground reads from it.
     */
    val bitmapCache = BitmapCache()
    val customDrawable = CustomDrawable()

    fun toolbar(toolbar: Toolbar, toolbarTitle: TextView, toolbarSubTitle: TextView) {

        // A missing key stops the method at that point, and text already set stays. The
        // JSONException is logged to Crashlytics and not rethrown.
        try {
            toolbar.setNavigationIcon(R.mipmap.icon_arrow_back)
            toolbar.setContentInsetStartWithNavigation(0)
            toolbarTitle.text = mParameter.getString(mParameter.getString("className") + "_title")
            toolbarSubTitle.text = mParameter.getString(mParameter.getString("className") + "_subtitle")

            val mSubTitle = mParameter.getString(mParameter.getString("className") + "_subtitle")
            // Only an empty subtitle hides the view. Otherwise its visibility is left as it was.
            if (mSubTitle.isEmpty()) {
                toolbarSubTitle.visibility = android.view.View.GONE
            }

        } catch (e: JSONException) {
            Crashlytics.log(Log.ERROR, "ObjectsDefaults", e.message)
        }
    }

    fun background(background: View) {
        // Unlike toolbar(), this method catches nothing, so a missing key raises JSONException to
        // the caller.
        val mBackgroundRaw = mParameter.getString(mParameter.getString("className") + "_background")
        val mAuthority: String = this.context.getString(R.string.app_authorities)
        // The literal "$authorities" placeholder is replaced with the app_authorities string
        // resource.
        val mBackground = mBackgroundRaw.replace("\$authorities", mAuthority)

        // Any value containing "http" is treated as an image URL. Any other value must be a colour
        // string that Color.parseColor accepts, such as "#FFFFFF".
        if (mBackground.contains("http")) {
            if (this.bitmapCache.getBitmap(mBackground) == null) {
                val mSingleton = MySingleton.getInstance(this.context)
                mSingleton.getImageLoader().get(mBackground, object : ImageLoader.ImageListener {
                    override fun onResponse(response: ImageLoader.ImageContainer?, p1: Boolean) {
                        // Volley's ImageLoader can call onResponse with a null bitmap before
                        // loading finishes. This check skips that call and acts only once the
                        // bitmap arrives.
                        if (response!!.bitmap != null) {
                            this@ObjectsDefaults.bitmapCache.addBitmap(mBackground, response.bitmap)
                            applyBackground(background, mBackground)
                        }
                    }

                    override fun onErrorResponse(error: VolleyError?) {
                        // Failures are only logged, and the view keeps its current background.
                        Log.d("act_", "onErrorResponse Background " + error!!.message)
                    }

                })
            } else {
                applyBackground(background, mBackground)
            }

        } else {
            background.setBackgroundColor(Color.parseColor(mParameter.getString(mParameter.getString("className") + "_background")))
        }
    }

    private fun applyBackground(view: View, mBackground: String) {
        val width = this.context.resources.displayMetrics.widthPixels
        val height = this.context.resources.displayMetrics.heightPixels
        // The non-null assertion relies on background() having put the bitmap into bitmapCache
        // under this key first.
        val bitmap = this.bitmapCache.getBitmap(mBackground)!!

        // A bitmap at least as large as the screen in both dimensions is cropped from its top-left
        // corner; a smaller one is tiled. For a 1080x1920 screen, a 1200x2000 image gives a
        // 1080x1920 crop, while an 800x2000 image is repeated.
        val drawable = if (bitmap.width >= width && bitmap.height >= height) {
            val mBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height)
            BitmapDrawable(this.context.resources, mBitmap)
        } else {
            val mDrawable = BitmapDrawable(this.context.resources, bitmap)
            mDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            mDrawable
        }

        if (android.os.Build.VERSION.SDK_INT >= 16) {
            view.background = drawable
        } else {
            view.setBackgroundDrawable(drawable)
        }
    }

    /**
     * The step limit and both step colours use fixed keys shared by all screens. Only the
     * completed index is per className.
     */
    fun Stepper(frameStepper: FrameLayout) {
        frameStepper.setBackgroundColor(Color.parseColor(mParameter.getString("step_color_background")))
        val widget = Stepper(
            this.context,
            mParameter.getInt("step_limit")
        )
        val mVal = mParameter.getInt(mParameter.getString("className") + "_step_complete_index")
        val stepComplete = mParameter.getString("step_color_complete")
        val stepUncomplete = mParameter.getString("step_color_uncomplete")

        // The view returned by build() is added to the frame.
        frameStepper.addView(widget.build(mVal, stepComplete, stepUncomplete))
    }

    fun Description(tvDescription: TextView) {
        // isNull is true for both an absent key and a JSON null, and either case counts as empty
        // text.
        val mVal = if (mParameter.isNull(mParameter.getString("className") + "_description_text")) {
            ""
        } else {
            mParameter.getString(mParameter.getString("className") + "_description_text")
        }

        // Colour keys are read only when there is text, so a screen without a description needs no
        // colour entries.
        if (mVal.isNotEmpty()) {
            tvDescription.setBackgroundColor(Color.parseColor(mParameter.getString(mParameter.getString("className") + "_description_color_background")))
            tvDescription.setTextColor(Color.parseColor(mParameter.getString(mParameter.getString("className") + "_description_color_text")))
            tvDescription.text = mParameter.getString(mParameter.getString("className") + "_description_text")
        } else {
            tvDescription.visibility = android.view.View.GONE
        }
    }

}
