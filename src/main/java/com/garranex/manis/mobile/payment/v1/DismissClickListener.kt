/*
 * Closes the given bottom sheet on click; the passenger sheet uses it to cancel without saving.
 */
package com.garranex.manis.mobile.payment.v1

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

class DismissClickListener (
        private val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(view: View?) = run {
        bottomSheetDialog.dismiss()
    }
}
