/*
 * Starts one-shot entrance animations on a view. Every variant fades the view from transparent to
 * opaque over DURATION ms, and all but alpha add a slide that ends at the view's own place. The
 * caller's delay becomes the start offset, so staggered delays make rows appear one after another.
 */
package com.garranex.manis.mobile.payment.v3.helpers

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.view.animation.Animation as ViewAnimation

/**
 * Entrance animations of the v3 screens: the view fades in, sliding in from the named side
 * (left to right, right to left, top to bottom, bottom to top) or in place, after delay ms.
 */
object Animation {
    private const val DURATION = 500L
    private const val REL = ViewAnimation.RELATIVE_TO_SELF

    /**
     * Offsets are fractions of the view's own size: -0.5f starts it half its width to the left of
     * where it ends, and 0.5f starts it half its width to the right.
     */
    fun ltrAlphaTranslate(view: View, delay: Long) = start(view, delay, TranslateAnimation(REL, -0.5f, REL, 0f, REL, 0f, REL, 0f))

    fun rtlAlphaTranslate(view: View, delay: Long) = start(view, delay, TranslateAnimation(REL, 0.5f, REL, 0f, REL, 0f, REL, 0f))

    fun ttbAlphaTranslate(view: View, delay: Long) = start(view, delay, TranslateAnimation(REL, 0f, REL, 0f, REL, -0.5f, REL, 0f))

    fun bttAlphaTranslate(view: View, delay: Long) = start(view, delay, TranslateAnimation(REL, 0f, REL, 0f, REL, 0.5f, REL, 0f))

    fun alpha(view: View, delay: Long) = start(view, delay, null)

    private fun start(view: View, delay: Long, translate: TranslateAnimation?) {
        // The set shares one interpolator between the fade and the slide, and the duration set on
        // it applies to both.
        val set = AnimationSet(true)
        set.addAnimation(AlphaAnimation(0f, 1f))
        if (translate != null) set.addAnimation(translate)
        set.duration = DURATION
        // Until the delay has passed the view stays at the first frame, faded out.
        set.startOffset = delay
        set.fillBefore = true
        view.startAnimation(set)
    }
}
