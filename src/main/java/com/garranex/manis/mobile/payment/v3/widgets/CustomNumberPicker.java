/*
 * A NumberPicker that restyles each EditText child as it is added, giving it a font loaded from
 * assets, 17sp text and a fixed text color. Each addView overload first lets NumberPicker add the
 * child, then passes it to updateView. Children that are not EditText are left unchanged.
 */
package com.garranex.manis.mobile.payment.v3.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {
    /**
     * Holds the font most recently loaded by the overloads that take layout params; updateView
     * applies it.
     */
    Typeface typeface;

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        // This overload loads no font and reuses whatever the typeface field holds at the time.
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // The font is reloaded from assets on every call of this overload.
        typeface = Typeface.createFromAsset(getContext().getAssets(),"fonts/continuum/second.ttf");
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        typeface = Typeface.createFromAsset(getContext().getAssets(),"fonts/continuum/second.ttf");
        updateView(child);
    }

    private void updateView(View view) {
        // Only the picker's text field is restyled; the other child views keep their own look.
        if(view instanceof EditText){
            ((EditText) view).setTypeface(typeface);
            ((EditText) view).setTextSize(17);
            ((EditText) view).setTextColor(ColorStateList.valueOf(Color.parseColor("#000000")));
        }
    }
}
