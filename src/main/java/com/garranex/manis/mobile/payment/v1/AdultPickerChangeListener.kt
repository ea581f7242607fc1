package com.garranex.manis.mobile.payment.v1

import android.widget.NumberPicker

/**
 * [AdultPickerChangeListener] class
 *
 * Class for trigger value change interaction of [R.id.npAdult] number picker
 *
 * @param [npInfant] infant number picker
 * @param [npChild] child number picker
 * @param [npAdult] adult number picker
 */
class AdultPickerChangeListener (
        private val npInfant: NumberPicker,
        private val npChild: NumberPicker,
        private val npAdult: NumberPicker) : NumberPicker.OnValueChangeListener {
    /**
     * Keeps infants at most the adult count and at most 4, and children plus adults at most 7.
     */
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) = run {
        if (npInfant.value > newVal) npInfant.value = newVal
        if (newVal <= 4) npInfant.maxValue = newVal else npInfant.maxValue = 4
        // For example, 3 adults leaves room for 4 children.
        npChild.maxValue = 7 - npAdult.value
    }
}
