/*
 * Applies screen styling from a JSON parameter object to views: toolbar text chosen by the
 * "className" value, a background that is either a color or a downloaded image, a step indicator,
 * and a description label. Background images pass through a per-instance bitmap cache. On a cache
 * miss, a Volley image request stores its bitmap in the cache before applyBackground reads it
 * back, so applyBackground depends on the bitmap already being cached. A missing JSON key throws
 * JSONException, and only toolbar catches it.
 */
package com.garranex.manis.mobile.payment.v2.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v1.helpers.Stepper
import com.garranex.manis.mobile.payment.volley.BitmapCache
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONException
import org.json.JSONObject

class ObjectsDefaults(val context: Context, private val mParameter: JSONObject) {
    /**
     * Holds downloaded background bitmaps keyed by the resolved URL string, after the placeholder
     * has been replaced.
     */
    val bitmapCache: BitmapCache=BitmapCache()
    val customDrawable: CustomDrawable=CustomDrawable()

    fun toolbar(toolbar: Toolbar, toolbarTitle: TextView, toolbarSubTitle: TextView) {

        try {
            //Icon
            toolbar.setNavigationIcon(R.mipmap.icon_arrow_back)
            toolbar.setContentInsetStartWithNavigation(0)

            //Text
            toolbarTitle.text = mParameter.getString(mParameter.getString("className")+"_title")
            toolbarSubTitle.text = mParameter.getString(mParameter.getString("className")+"_subtitle")

            //Hide subtitle
            var strSubtitle = mParameter.getString(mParameter.getString("className")+"_subtitle")

            // Only hides the view; a non-empty subtitle leaves visibility as it was, so a view
            // hidden by an earlier call stays hidden.
            if (strSubtitle.isEmpty()) toolbarSubTitle.visibility = View.GONE

        }catch (e: JSONException){
            // A missing key skips every step after it, so the icon may be set while the titles are
            // not.
            Crashlytics.log(Log.ERROR,"ObjectsDefaults",e.message)
        }

    }

    fun background(background : View){
        //Background
        var strUrl = mParameter.getJSONObject("link").getString("background")

        // The literal "$app_authorities" token in the link is replaced with the app_authorities
        // string resource before the cache lookup and download.
        if(strUrl.contains("\$app_authorities")){
            val packages = context.getString(R.string.app_authorities)
            strUrl = strUrl.replace("\$app_authorities",packages)
        }

        // Any value containing "http" is treated as an image URL; anything else must be a color
        // string that Color.parseColor accepts, such as "#FFFFFF", or it throws.
        if(strUrl.contains("http")){

            val bmp = bitmapCache.getBitmap(strUrl)

            if(bmp == null){
                val mVolleySingleton = MySingleton.getInstance(context)
                val mImageLoader = mVolleySingleton.imageLoader
                mImageLoader.get(strUrl, object : ImageLoader.ImageListener {
                    override fun onResponse(response: ImageLoader.ImageContainer?, isImmediate: Boolean) {
                        val bitmap = response!!.bitmap

                        // Volley's ImageLoader can report a response with a null bitmap before the
                        // download finishes, so only a real bitmap is cached and applied.
                        if (bitmap != null) {
                            //Save bitmap to container
                            bitmapCache.addBitmap(strUrl,bitmap)

                            // The cache insert must come first because applyBackground reads the
                            // bitmap from the cache, not from this response.
                            applyBackground(background,strUrl)
                        }

                    }

                    override fun onErrorResponse(error: VolleyError?) {
                        Log.d("act_", "onErrorResponse Background " + error!!.message)
                    }
                })
            }else{
                applyBackground(background,strUrl)
            }
        }else{
            background.setBackgroundColor(Color.parseColor(mParameter.getJSONObject("link").getString("background")))
        }

    }

    private fun applyBackground(mRootView : View,strUrl: String){
        val displayWidth = context.resources.displayMetrics.widthPixels
        val displayHeight = context.resources.displayMetrics.heightPixels

        val mBackgroundBitmap = bitmapCache.getBitmap(strUrl)

        val newBitmap: BitmapDrawable
        // If the image is smaller than the display in either dimension it is tiled; for example, a
        // 720x1280 image on a 1080x1920 display repeats, while a 1440x2560 image is cropped from
        // its top-left corner to 1080x1920.
        if (mBackgroundBitmap.width < displayWidth || mBackgroundBitmap.height < displayHeight) {
            // Too small to cover the screen, so tile it
            newBitmap = BitmapDrawable(context.resources, mBackgroundBitmap)
            newBitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        } else {
            newBitmap = BitmapDrawable(context.resources, Bitmap.createBitmap(mBackgroundBitmap, 0, 0, displayWidth, displayHeight))
        }

        // Below API 16 only the older setBackgroundDrawable setter is available.
        if (Build.VERSION.SDK_INT < 16) {
            mRootView.setBackgroundDrawable(newBitmap)
        } else {
            mRootView.background = newBitmap

        }
    }

    /**
     * Each call adds another stepper view to the frame, so calling it twice shows two steppers.
     */
    fun Stepper(frameStepper:FrameLayout){

        frameStepper.setBackgroundColor(Color.parseColor(mParameter.getJSONObject("color").getJSONObject("stepper").getString("background")))

        // The limit and the current index both come from the "stepper" object; the colors come
        // from "color"."stepper".
        val mStepper = Stepper(context,mParameter.getJSONObject("stepper").getInt("limit"))
        val currentPosition = mParameter.getJSONObject("stepper").getInt("index")
        val completeColor = mParameter.getJSONObject("color").getJSONObject("stepper").getString("complete")
        val unCompleteColor = mParameter.getJSONObject("color").getJSONObject("stepper").getString("uncomplete")
        val tempLayout = mStepper.build(currentPosition,completeColor,unCompleteColor)
        frameStepper.addView(tempLayout)

    }

    fun Description(tvDescription:TextView){
        //Description

        if(!mParameter.getJSONObject("text").isNull("description")){
            val strDescription = mParameter.getJSONObject("text").getString("description")
            if(strDescription.isNotEmpty()){
                tvDescription.setBackgroundColor(Color.parseColor(mParameter.getJSONObject("color").getJSONObject("description").getString("background")))
                tvDescription.setTextColor(Color.parseColor(mParameter.getJSONObject("color").getJSONObject("description").getString("text")))
                tvDescription.text = mParameter.getJSONObject("text").getString("description")
            }
            else {
                tvDescription.visibility = View.GONE

            }
        }else tvDescription.visibility = View.GONE
    }
}
