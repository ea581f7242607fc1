package com.garranex.manis.mobile.payment.v1

import android.widget.NumberPicker

/**
 * [ChildPickerChangeListener] class
 *
 * Class for trigger value change interaction of [R.id.npChild] number picker
 *
 * @param [npAdult] adult number picker
 * @param [npChild] child number picker
 */
class ChildPickerChangeListener (
        private val npAdult: NumberPicker,
        private val npChild: NumberPicker) : NumberPicker.OnValueChangeListener {
    /**
     * Caps adults so adults plus children never exceed 7.
     */
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) = run {
        // For example, 2 children leaves at most 5 adults.
        npAdult.maxValue = 7 - npChild.value
    }
}
