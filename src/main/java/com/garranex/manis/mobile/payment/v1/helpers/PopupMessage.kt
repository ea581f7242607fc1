/*
 * Builds and shows a rounded alert dialog from a JSON description. The description gives the
 * title, image and system menu, plus an "mParameter" string that is parsed again as JSON for the
 * subtitle, button texts and flags. The header and OK button use the first entry of
 * ActivitiesMaster.color, or black when that array is null. The cancel button hands the dialog to
 * the optional MenuListener. OK does too, unless auto-dismiss is set: then OK closes the dialog
 * itself and may open the side-menu entry whose "mSystemMenu" equals options.action. show returns
 * the same instance.
 */
package com.garranex.manis.mobile.payment.v1.helpers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.toolbox.NetworkImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONObject

class PopupMessage(
    private val context: Context,
    private val typeFace: Typeface
) {

    private val customDrawable = CustomDrawable()

    /**
     * getIdentifier returns 0 when no mipmap has that name, and show() treats 0 as "no icon".
     */
    private fun getResourceIcon(icon: String): Int {
        return context.resources.getIdentifier(icon, "mipmap", context.packageName)
    }

    fun show(data: JSONObject, menuListener: MenuListener?): PopupMessage {
        // Only BadTokenException is caught and ignored. A missing key raises JSONException to the
        // caller before the dialog is created.
        try {
            val mBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
            val mView = LayoutInflater.from(context).inflate(
                R.layout.helpers_popup_message_old,
                null
            )
            val mLinearRoot = mView.findViewById<LinearLayout>(R.id.linearRoot)
            val mLinearHeader = mView.findViewById<LinearLayout>(R.id.linearHeader)
            val mNivIcon = mView.findViewById<NetworkImageView>(R.id.nivIcon)
            val mTvTitle = mView.findViewById<TextView>(R.id.tvTitle)
            val mTvSubTitle = mView.findViewById<TextView>(R.id.tvSubTitle)
            val mBtnBatal = mView.findViewById<Button>(R.id.btnBatal)
            val mBtnOk = mView.findViewById<Button>(R.id.btnOk)
            // "mParameter" holds JSON as a string, so it is parsed into its own object.
            val mJSONParameter = JSONObject(data.getString("mParameter"))

            val colorPrimary: String = if (ActivitiesMaster.color == null) {
                "#000000"
            } else {
                ActivitiesMaster.color!![0]!!
            }

            val mImage = data.getString("mImage")
            val mIconFilter = mJSONParameter.getBoolean("popup_message_icon_filter")
            val mTitleText = data.getString("mTitle")
            val mSubTitle = mJSONParameter.getString("popup_message_subtitle")
            val mCancelStatus = mJSONParameter.getBoolean("popup_message_cancel_status")
            val mCancelText = mJSONParameter.getString("popup_message_cancel_text")
            val mOkText = mJSONParameter.getString("popup_message_ok_text")
            val mAutoDismiss = mJSONParameter.getBoolean("popup_message_ok_auto_dismiss")

            if (android.os.Build.VERSION.SDK_INT >= 16) {
                mLinearRoot.background = customDrawable.createAllRadius()
                mLinearHeader.background = customDrawable.createTopRadius(colorPrimary)
            } else {
                mLinearRoot.setBackgroundDrawable(customDrawable.createAllRadius())
                mLinearHeader.setBackgroundDrawable(customDrawable.createTopRadius(colorPrimary))
            }

            // A value containing "http" loads over the network. "-" looks up "icon_menu_" plus
            // mSystemMenu, so mSystemMenu "abc" gives mipmap "icon_menu_abc". Any other value is
            // used as the mipmap name directly.
            if (mImage.contains("http")) {
                val mSingleton = MySingleton.getInstance(context)
                mNivIcon.setImageUrl(mImage, mSingleton.imageLoader)
            } else {
                val mResourceImage = if (mImage == "-") {
                    getResourceIcon("icon_menu_" + data.getString("mSystemMenu"))
                } else {
                    getResourceIcon(mImage)
                }

                if (mResourceImage == 0) {
                    mNivIcon.visibility = View.GONE
                } else {
                    // With no URL set, the default image resource is what the view displays.
                    mNivIcon.setDefaultImageResId(mResourceImage)
                }
            }

            mTvTitle.text = mTitleText
            mTvSubTitle.text = mSubTitle

            mTvTitle.typeface = typeFace
            mTvSubTitle.typeface = typeFace
            mBtnBatal.typeface = typeFace
            mBtnOk.typeface = typeFace

            if (mIconFilter) {
                mNivIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            }

            if (mCancelStatus) {
                mBtnBatal.text = mCancelText
            } else {
                mBtnBatal.visibility = View.GONE
            }

            mBtnOk.text = mOkText
            mBtnOk.setBackgroundColor(Color.parseColor(colorPrimary))

            mBuilder.setView(mView)
            val mDialog: AlertDialog = mBuilder.create()
            // A transparent window lets the rounded corners from createAllRadius show.
            mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Outside touches do not close the dialog, but the dialog itself is still left
            // cancelable.
            mDialog.setCanceledOnTouchOutside(false)

            // The context must be an Activity or this cast fails. When it is finishing, the dialog
            // is not shown, but the listeners are still attached.
            if (!(context as Activity).isFinishing) {
                mDialog.show()
            }

            // Cancel does not dismiss by itself; the listener receives the dialog and decides.
            // With no listener, the click does nothing.
            mBtnBatal.setOnClickListener {
                if (null != menuListener)
                    menuListener.cancelExec(mDialog)
            }

            mBtnOk.setOnClickListener {
                // In auto-dismiss mode the MenuListener is never called. A navigation happens only
                // when options exists and has a non-null, non-empty action.
                if (mAutoDismiss) {
                    mDialog.dismiss()
                    if (!data.isNull("options")
                        && !data.getJSONObject("options").isNull("action")
                    ) {
                        val mAction = data.getJSONObject("options").getString("action")
                        if (mAction.isNotEmpty()) {
                            openPages(data.getJSONObject("options"))
                        }
                    }
                } else {
                    // Without auto-dismiss, the dialog stays open until the listener handles it.
                    if (null != menuListener)
                        menuListener.continueExec(mDialog)
                }
            }
        } catch (e: WindowManager.BadTokenException) {
        }

        return this
    }

    /**
     * Scans ActivitiesMaster.jsonSidebar in order and executes only the first entry whose
     * "mSystemMenu" matches the action. If none matches, nothing happens.
     */
    private fun openPages(data: JSONObject) {
        val mJSONSideMenu = ActivitiesMaster.jsonSidebar
        val mSize = mJSONSideMenu.length()
        for (i in 0 until mSize) {
            val mData = mJSONSideMenu.getJSONObject(i)
            if (mData.getString("mSystemMenu") == data.getString("action")) {
                // The controller gets the first colour and the third continuum font, plus a
                // listener whose callbacks do nothing.
                MenuControllers.init(
                    context as AppCompatActivity,
                    ActivitiesMaster.color!![0]!!,
                    ActivitiesMaster.fontContinuum[2]!!
                ).execute(mData,
                    object : MenuListener {
                        override fun continueExec(any: Any?) {

                        }

                        override fun cancelExec(any: Any?) {

                        }

                    })
                break
            }
        }
    }

    companion object {
        /**
         * Equivalent to calling the constructor directly.
         */
        fun init(context: Context, typeface: Typeface): PopupMessage {
            return PopupMessage(context, typeface)
        }
    }
}
