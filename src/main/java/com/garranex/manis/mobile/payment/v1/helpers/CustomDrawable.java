/*
 * Builds GradientDrawable backgrounds, mostly from colour strings parsed with Color.parseColor:
 * plain rounded shapes, bordered layers and StateListDrawables that change look with the view's
 * state. Layered results stack a base shape under an inset top shape, so the base shows only as a
 * ring or strip where the top one is inset. Negative insets push edges past the bounds to hide
 * them. Where a state list has several entries, the order of the addState calls matters, because
 * the first matching entry is used and a pressed view is usually enabled too. The class holds no
 * state, and each call returns newly built drawables.
 */
package com.garranex.manis.mobile.payment.v1.helpers;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.widget.Button;

public class CustomDrawable {

    /**
     * CreateTopRadius Drawable
     *
     * @param bgColor String
     * @return GradientDrawable
     */
    public GradientDrawable createTopRadius(String bgColor){
        // Corner radii come in x,y pairs clockwise from top-left, so {17,17,17,17,0,0,0,0} rounds
        // the two top corners by 17px and leaves the bottom square. bgColor must be a string
        // Color.parseColor accepts, such as #RRGGBB, or it throws IllegalArgumentException.
        final GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor(bgColor));
        shape.setCornerRadii(new float[] { 17, 17, 17, 17, 0, 0, 0, 0 });
        return shape;
    }

    /**
     * create allRadius drawable
     *
     * @return GradientDrawable
     */
    public GradientDrawable createAllRadius()
    {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor("#FFFFFF"));
        // One radius applies to all four corners. It is in pixels and is clamped to half the
        // shorter side.
        shape.setCornerRadius(17);
        return shape;
    }

    /**
     * create custom radius drawable
     *
     * @param bgColor String
     * @param radius float[]
     * @return GradientDrawable
     */
    public GradientDrawable createRadius(String bgColor, float[] radius)
    {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor(bgColor));
        // radius must hold at least eight values, an x,y pair per corner clockwise from top-left,
        // as in createTopRadius.
        shape.setCornerRadii(radius);
        return shape;
    }

    /**
     * create border bottom top drawable
     *
     * @param bdColor String
     * @return StateListDrawable
     */
    public StateListDrawable borderBottomTop(String bdColor)
    {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        // No fill colour is set, so only the 1px stroke is drawn and the interior stays
        // see-through.
        shape.setStroke(1, Color.parseColor(bdColor));
        LayerDrawable layer = new LayerDrawable(new GradientDrawable[]{shape});

        // Insetting left and right by -10 pushes those edges 10px outside the bounds, so within
        // the view only the top and bottom strokes remain.
        layer.setLayerInset(0, -10, 0, -10, 0);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Only the enabled state is registered. A disabled view matches no entry, and the
        // StateListDrawable then draws nothing.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, layer);

        return stateListDrawable;
    }

    /**
     * create border bottom drawable
     *
     * @param bdColor String
     * @return StateListDrawable
     */
    public StateListDrawable borderBottom(String bdColor)
    {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        shape.setStroke(1, Color.parseColor(bdColor));
        LayerDrawable layer = new LayerDrawable(new GradientDrawable[]{shape});

        // Same approach as borderBottomTop, but the top edge is also pushed out by 10px, leaving
        // just the bottom stroke visible.
        layer.setLayerInset(0, -10, -10, -10, 0);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, layer);

        return stateListDrawable;
    }

    /**
     * create circle drawable
     *
     * @param whiteColor String
     * @param blackColor String
     * @param greyColor  String
     * @return StateListDrawable
     */
    public StateListDrawable circle(String whiteColor, String blackColor, String greyColor)
    {
        GradientDrawable colorGray = new GradientDrawable();
        colorGray.setShape(GradientDrawable.OVAL);
        colorGray.setColor(Color.parseColor(greyColor));

         GradientDrawable bbcolor = new GradientDrawable();
        bbcolor.setShape(GradientDrawable.OVAL);
        bbcolor.setColor(Color.parseColor(blackColor));

        GradientDrawable flcBg = new GradientDrawable();
        flcBg.setShape(GradientDrawable.OVAL);
        flcBg.setColor(Color.parseColor(whiteColor));

        // The black oval sits 9px inside the grey one, so the pressed look is a 9px grey ring; the
        // white variant below uses 7px.
        LayerDrawable layerList = new LayerDrawable(new GradientDrawable[]{ colorGray, bbcolor });
        layerList.setLayerInset(0, 0, 0, 0, 0);
        layerList.setLayerInset(1, 9, 9, 9, 9);

        LayerDrawable layerList1 = new LayerDrawable(new GradientDrawable[]{ colorGray, flcBg });
        layerList1.setLayerInset(0, 0, 0, 0, 0);
        layerList1.setLayerInset(1, 7, 7, 7, 7);

        StateListDrawable stt = new StateListDrawable();
        // Pressed must be added before enabled. A pressed view is usually enabled as well and the
        // first matching entry wins, so swapping them would hide the pressed look.
        stt.addState(new int[]{android.R.attr.state_pressed}, layerList);
        stt.addState(new int[]{android.R.attr.state_enabled}, layerList1);


        return stt;
    }

    /**
     * button drawable
     *
     * @param bgColor   String
     * @param bdColor   String
     * @return StateListDrawable
     */
    public StateListDrawable buttonWithRadius(String bgColor, String bdColor)
    {
        GradientDrawable bbcolor = new GradientDrawable();
        bbcolor.setShape(GradientDrawable.RECTANGLE);
        bbcolor.setColor(Color.parseColor(bdColor));
        // The 100px radius is clamped to half the shorter side, giving fully rounded ends to any
        // button up to 200px tall.
        bbcolor.setCornerRadius(100f);

        GradientDrawable enabledShape = new GradientDrawable();
        enabledShape.setShape(GradientDrawable.RECTANGLE);
        enabledShape.setColor(Color.parseColor(bgColor));
        enabledShape.setCornerRadius(100f);

        GradientDrawable disabledShape = new GradientDrawable();
        disabledShape.setShape(GradientDrawable.RECTANGLE);
        disabledShape.setColor(Color.parseColor("#E5E5E5"));
        disabledShape.setCornerRadius(100f);

        LayerDrawable layerList = new LayerDrawable(new GradientDrawable[]{bbcolor});
        layerList.setLayerInset(0, 0, 0, 0, 0);

        LayerDrawable layerList1 = new LayerDrawable(new GradientDrawable[]{enabledShape});
        layerList1.setLayerInset(0, 0, 0, 0, 0);

        LayerDrawable layerList2 = new LayerDrawable(new GradientDrawable[]{disabledShape});
        layerList2.setLayerInset(0, 0, 0, 0, 0);

        StateListDrawable stt = new StateListDrawable();
        // The leading minus makes this entry match when state_enabled is absent. It is added first
        // so a disabled view gets the #E5E5E5 fill even if it also reports pressed.
        stt.addState(new int[]{-android.R.attr.state_enabled}, layerList2);
        stt.addState(new int[]{android.R.attr.state_pressed}, layerList);
        stt.addState(new int[]{android.R.attr.state_enabled}, layerList1);


        return stt;
    }


    public StateListDrawable buttonClearWithRadius(String bgColor, String bdColor)
    {
        // bgColor forms the outer ring and bdColor the inner fill. One bbcolor instance backs both
        // layer lists.
        GradientDrawable bbcolor = new GradientDrawable();
        bbcolor.setShape(GradientDrawable.RECTANGLE);
        bbcolor.setColor(Color.parseColor(bgColor));
        bbcolor.setCornerRadius(100f);

        GradientDrawable disableShape = new GradientDrawable();
        disableShape.setShape(GradientDrawable.RECTANGLE);
        disableShape.setColor(Color.parseColor(bdColor));
        disableShape.setCornerRadius(100f);

        GradientDrawable disableShapes = new GradientDrawable();
        disableShapes.setShape(GradientDrawable.RECTANGLE);
        disableShapes.setColor(Color.parseColor(bdColor));
        disableShapes.setCornerRadius(100f);

        // The inner shape is inset 5px when pressed and 3px otherwise. Pressing therefore thickens
        // the bgColor ring from 3px to 5px, while the inner colour is the same in both states.
        LayerDrawable layerList = new LayerDrawable(new GradientDrawable[]{bbcolor, disableShape});
        layerList.setLayerInset(0, 0, 0, 0, 0);
        layerList.setLayerInset(1, 5, 5, 5, 5);

        LayerDrawable layerList1 = new LayerDrawable(new GradientDrawable[]{bbcolor, disableShapes});
        layerList1.setLayerInset(0, 0, 0, 0, 0);
        layerList1.setLayerInset(1, 3, 3, 3, 3);

        StateListDrawable stt = new StateListDrawable();
        stt.addState(new int[]{android.R.attr.state_pressed}, layerList);
        stt.addState(new int[]{android.R.attr.state_enabled}, layerList1);

        return stt;
    }

    /**
     * create button drawable
     *
     * @param button Button
     * @param height int
     * @param enableColor String
     * @param pressedColor String
     * @param disableColor String
     * @return StateListDrawable
     */
    public StateListDrawable ButtonDrawable(Button button, int height, String enableColor, String pressedColor, String disableColor)
    {
        // A null button is allowed: only the drawable is built, and no text colour or height is
        // set.
        if(null != button)
        {
            button.setTextColor(Color.parseColor("#FFFFFF"));
            // height goes to setHeight, which takes pixels.
            button.setHeight(height);
        }

        GradientDrawable bbcolor = new GradientDrawable();
        bbcolor.setColor(Color.parseColor(enableColor));
        bbcolor.setCornerRadius(5f);

        GradientDrawable disableShape = new GradientDrawable();
        disableShape.setColor(Color.parseColor(pressedColor));
        disableShape.setCornerRadius(5f);

        GradientDrawable disableShape2 = new GradientDrawable();
        disableShape2.setColor(Color.parseColor(disableColor));
        disableShape2.setCornerRadius(5f);

        // No shape is set, so both layers are default rectangles with 5px corners. Pressed covers
        // everything but a 3px bottom strip of enableColor with pressedColor. Enabled covers
        // everything but a 7px enableColor strip with disableColor.
        LayerDrawable layerList = new LayerDrawable(new GradientDrawable[]{bbcolor, disableShape});
        layerList.setLayerInset(0, 0, 0, 0, 0);
        layerList.setLayerInset(1, 0, 0, 0, 3);

        LayerDrawable layerList1 = new LayerDrawable(new GradientDrawable[]{bbcolor, disableShape2});
        layerList1.setLayerInset(0, 0, 0, 0, 0);
        layerList1.setLayerInset(1, 0, 0, 0, 7);

        // A disabled view matches neither entry, so nothing is drawn for it.
        StateListDrawable stt = new StateListDrawable();
        stt.addState(new int[]{android.R.attr.state_pressed}, layerList);
        stt.addState(new int[]{android.R.attr.state_enabled}, layerList1);

        return stt;
    }

    /**
     * create button clear drawable
     *
     * @param enableColor String
     * @param pressedColor String
     * @return StateListDrawable
     */
    public StateListDrawable ButtonClearDrawable(String enableColor, String pressedColor)
    {
        GradientDrawable bbcolor = new GradientDrawable();
        bbcolor.setColor(Color.parseColor(enableColor));

        GradientDrawable disableShape = new GradientDrawable();
        disableShape.setColor(Color.parseColor(pressedColor));

        GradientDrawable shape = new GradientDrawable();

        // Gradient colours are only set on API 16 and up. Below that, shape gets no colours and
        // adds nothing over the base layer.
        if (Build.VERSION.SDK_INT >= 16)
        {
            // With the default top-to-bottom orientation, this fades from transparent at the top
            // to #F0F0F0 in the middle and back to transparent. shape2 below is the reverse:
            // #F0F0F0 at both edges and clear in the middle.
            int[] colors = {0, Color.parseColor("#F0F0F0"), 0};
            shape.setColors(colors);
        }

        GradientDrawable shape2 = new GradientDrawable();

        if (Build.VERSION.SDK_INT >= 16)
        {
            int[] colors = {Color.parseColor("#F0F0F0"), 0, Color.parseColor("#F0F0F0")};
            shape2.setColors(colors);
        }

        LayerDrawable layerList = new LayerDrawable(new GradientDrawable[]{bbcolor, shape});
        // The base layer extends 2px past the left, top and right edges, and the gradient stops
        // 1px short of the bottom, leaving a 1px line of the base colour along the bottom edge.
        layerList.setLayerInset(0, -2, -2, -2, 0);
        layerList.setLayerInset(1, 0, 0, 0, 1);

        LayerDrawable layerList1 = new LayerDrawable(new GradientDrawable[]{disableShape, shape2});
        layerList1.setLayerInset(0, -2, -2, -2, 0);
        layerList1.setLayerInset(1, 0, 0, 0, 1);

        StateListDrawable stt = new StateListDrawable();
        // Pressed draws enableColor under the gradient that is lighter in the centre. Enabled
        // draws pressedColor under the one that is lighter at the edges.
        stt.addState(new int[]{android.R.attr.state_pressed}, layerList);
        stt.addState(new int[]{android.R.attr.state_enabled}, layerList1);

        return stt;
    }

    /**
     * create edittext drawable
     *
     * @param disableColor String
     * @param enableColor String
     * @return StateListDrawable
     */
    public StateListDrawable EditTextDrawable(String disableColor, String enableColor)
    {
        GradientDrawable bbcolor = new GradientDrawable();
        bbcolor.setColor(Color.TRANSPARENT);
        // Both shapes are transparent with a 1px stroke. Insetting left, top and right by -2
        // pushes those sides out of view, leaving only a bottom underline.
        bbcolor.setStroke(1, Color.parseColor(disableColor));

        GradientDrawable disableShape = new GradientDrawable();
        disableShape.setColor(Color.TRANSPARENT);
        disableShape.setStroke(1, Color.parseColor(enableColor));

        LayerDrawable layerList = new LayerDrawable(new GradientDrawable[]{bbcolor});
        // The underline sits 2px above the bottom edge in this layer and 1px above it in the
        // enabled layer below.
        layerList.setLayerInset(0, -2, -2, -2, 2);

        LayerDrawable layerList1 = new LayerDrawable(new GradientDrawable[]{disableShape});
        layerList1.setLayerInset(0, -2, -2, -2, 1);

        StateListDrawable stt = new StateListDrawable();
        // Focused and pressed share the disableColor underline and are checked before enabled,
        // since a focused field is normally also enabled. Any other enabled state uses
        // enableColor.
        stt.addState(new int[]{android.R.attr.state_focused}, layerList);
        stt.addState(new int[]{android.R.attr.state_pressed}, layerList);
        stt.addState(new int[]{android.R.attr.state_enabled}, layerList1);

        return stt;
    }


    /**
     * create menu drawable
     *
     * @param bgColor int
     * @return GradientDrawable
     */
    public GradientDrawable menuDrawable(int bgColor)
    {
        // Unlike the other methods, the fill colour arrives as an int and is used as it is. Only
        // the 1px stroke colour is parsed.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(bgColor);
        shape.setStroke(1, Color.parseColor("#B2B2B2"));
        return shape;
    }

    /**
     * create menu title drawable
     *
     * @param bgColor String
     * @return GradientDrawable
     */
    public GradientDrawable menuTitleDrawable(String bgColor)
    {
        final GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor(bgColor));
        // Radii run clockwise from top-left in x,y pairs, so this leaves the top corners square
        // and rounds the two bottom corners by 5px.
        shape.setCornerRadii(new float[] { 0, 0, 0, 0, 5, 5, 5, 5 });
        return shape;
    }

    /**
     * create footer drawable
     *
     * @param footerBackground String
     * @return StateListDrawable
     */
    public StateListDrawable FooterDrawable(String footerBackground)
    {
        // border
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.parseColor("#000000"));

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(footerBackground));

        LayerDrawable layerList = new LayerDrawable(new GradientDrawable[]{border, shape});

        // The black layer extends 2px past the left, right and bottom edges, and the footer colour
        // starts 1px below the top. As a result, only a 1px black line shows along the top.
        layerList.setLayerInset(0, -2, 0, -2, -2);
        layerList.setLayerInset(1, 0, 1, 0, 0);

        StateListDrawable stt = new StateListDrawable();
        stt.addState(new int[]{android.R.attr.state_enabled}, layerList);

        return stt;
    }
}
