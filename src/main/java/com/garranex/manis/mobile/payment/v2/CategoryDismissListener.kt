/*
 * Closes the given dialog when the category picker's close icon is tapped.
 */
package com.garranex.manis.mobile.payment.v2

import android.view.View
import androidx.appcompat.app.AlertDialog

class CategoryDismissListener(private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        alertDialog.dismiss()
    }
}
