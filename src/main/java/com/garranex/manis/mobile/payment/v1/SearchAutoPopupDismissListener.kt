/*
 * Click listener that dismisses the AlertDialog it was constructed with.
 */
package com.garranex.manis.mobile.payment.v1

import android.view.View

internal class SearchAutoPopupDismissListener(private val alertDialog : android.app.AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        alertDialog.dismiss()
    }
}
