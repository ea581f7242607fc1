/*
 * When the reported new value is higher than the infant picker's current value, the infant count
 * is set to the adult count.
 */
package com.garranex.manis.mobile.payment.v1

import android.widget.NumberPicker

class InfantPickerChangeListener (
        private val npInfant: NumberPicker,
        private val npAdult: NumberPicker) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) = run {
        if (newVal > npInfant.value) { npInfant.value = npAdult.value }
    }
}
