/*
 * Builds Android background drawables for views, buttons and input fields from color strings or
 * color ints plus corner radii. The helpers keep no state: each call makes new GradientDrawables,
 * wraps them in LayerDrawables where insets are needed and joins them in a StateListDrawable,
 * whose entry order decides which look shows. background and button3D set the result on the given
 * views; the other helpers return it.
 */
package com.garranex.manis.mobile.payment.v3.helpers

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.Button

class Stylers {
	companion object {
		/**
		 * color must be a string Color.parseColor accepts, or it throws IllegalArgumentException.
		 * A null cornerRadii gives every corner radius 15; a given array holds x and y radii per
		 * corner, so it needs eight values.
		 */
		fun background(views: Array<View>, color: String, cornerRadii: FloatArray?) {
			val background = GradientDrawable().also {
				it.setColor(ColorStateList.valueOf(Color.parseColor(color)))
				it.cornerRadii = if (cornerRadii != null) cornerRadii
				else FloatArray(8) { 15f }
			}
			
			// One drawable instance is shared by all the views, so a later change to it shows on
			// each of them.
			views.forEach {
				it.background = background
			}
		}
		
		/**
		 * Stacks tints of colors[0] under a radial gradient of all colors, each layer inset
		 * further than the one below. The only entry is state_enabled, so a disabled view matches
		 * nothing and shows no background.
		 */
		fun buttonGlowing(colors: IntArray, cornerRadii: FloatArray): StateListDrawable {
			val opacity = arrayOfNulls<GradientDrawable>(5)
			
			for (i in 0..3) {
				// Alpha prefixes rise from 4F to AF as i grows, so later tints are more opaque.
				val op = when(i) {
					0 -> "4F"
					1 -> "5F"
					2 -> "9F"
					3 -> "AF"
					else -> "FF"
				}
				val hex = Integer.toHexString(colors[0]).replace("ff", "")
				opacity[i] = GradientDrawable().also {
					it.shape = GradientDrawable.RECTANGLE
					it.setColor(ColorStateList.valueOf(Color.parseColor("#$op$hex")))
					it.cornerRadii = cornerRadii
					it.gradientType = GradientDrawable.LINEAR_GRADIENT
					it.gradientRadius = 1000f
				}
			}
			
			val background = GradientDrawable().also {
				it.shape = GradientDrawable.RECTANGLE
				it.colors = colors
				it.cornerRadii = cornerRadii
				it.gradientType = GradientDrawable.RADIAL_GRADIENT
				it.gradientRadius = 1000f
			}
			
			val backgrounds = arrayOfNulls<Drawable>(opacity.size + 1).also {
				// index 1 is skipped and stays empty
				for (i in opacity.indices - 1) {
					it[i] = opacity[i]
				}
				
				it[it.size - 1] = background
			}
			
			val layer = LayerDrawable(backgrounds).also {
				// Insets start at 2 and grow by 3: with six layers, layer 0 gets 0 and layers 1 to
				// 5 get 2, 5, 8, 11 and 14 on every side, so each upper layer is smaller and lower
				// ones show around it.
				var padding = 2
				for (i in 0..backgrounds.size - 1) {
					if (i == 0) {
						it.setLayerInset(0, 0, 0, 0, 0)
					}
					else {
						it.setLayerInset(i, padding, padding, padding, padding)
						padding += 3
					}
				}
			}
			
			return StateListDrawable().also {
				it.addState(intArrayOf(android.R.attr.state_enabled), layer)
			}
		}
		
		/**
		 * Needs at least three colors. Enabled and unpressed, colors[0] fills the face over
		 * colors[2]; pressed, the face is flat colors[1].
		 */
		fun button3D(button: Button, colors: IntArray, cornerRadii: FloatArray) {
			val disabled = GradientDrawable().also {
				it.shape = GradientDrawable.RECTANGLE
				it.setColor(ColorStateList.valueOf(colors[2]))
				it.cornerRadii = cornerRadii
			}
			
			val disabledGuide = GradientDrawable().also {
				it.shape = GradientDrawable.RECTANGLE
				it.setColor(ColorStateList.valueOf(colors[0]))
				it.cornerRadii = cornerRadii
			}
			
			val disabledBackground = GradientDrawable().also {
				it.shape = GradientDrawable.RECTANGLE
				it.setColor(ColorStateList.valueOf(colors[1]))
				it.cornerRadii = cornerRadii
			}
			
			val disabledLayer = LayerDrawable(arrayOf<Drawable>(disabledBackground)).also {
				it.setLayerInset(0, 0, 0, 0, 0)
			}
			
			val enabledLayer = LayerDrawable(arrayOf(disabled, disabledGuide)).also {
				it.setLayerInset(0, 0, 0, 0, 0)
				// The top layer stops 15 px above the bottom, leaving a band of colors[2] visible
				// as the raised edge.
				it.setLayerInset(1, 0, 0, 0, 15)
			}
			
			val drawables = StateListDrawable().also {
				// Pressed comes first because the first matching entry wins and a pressed button
				// is also enabled.
				it.addState(intArrayOf(android.R.attr.state_pressed), disabledLayer)
				it.addState(intArrayOf(android.R.attr.state_enabled), enabledLayer)
			}
			
			// Replaces any touch listener on the button. Returning false lets the button still
			// handle the touch, so clicks keep working.
			button.setOnTouchListener(object : View.OnTouchListener {
				override fun onTouch(view: View?, event: MotionEvent): Boolean {
					return when (event.action) {
						MotionEvent.ACTION_DOWN -> {
							button.setPadding(button.paddingLeft, button.paddingTop, button.paddingRight, button.paddingBottom - 8)
							false
						}
						MotionEvent.ACTION_UP -> {
							button.setPadding(button.paddingLeft, button.paddingTop, button.paddingRight, button.paddingBottom + 8)
							false
						}
						else -> false
					}
				}
			})
			
			// Adds the 8 px the listener removes on press: starting from bottom padding P, it is
			// P+8 at rest and P while pressed.
			button.setPadding(button.paddingLeft, button.paddingTop, button.paddingRight, button.paddingBottom + 8)
			button.background = drawables
		}
		
		/**
		 * Focused is added before enabled so a focused, enabled field gets the 2 px stroke instead
		 * of the 1 px one.
		 */
		fun inputOne(focusedBGColor: String, focusedStrokeColor: String, enabledBGColor: String, enabledStrokeColor: String, cornerRadii: FloatArray): StateListDrawable {
			val focused = GradientDrawable().also {
				it.cornerRadii = cornerRadii
				it.setColor(Color.parseColor(focusedBGColor))
				it.setStroke(2, Color.parseColor(focusedStrokeColor))
			}
			
			val enabled = GradientDrawable().also {
				it.cornerRadii = cornerRadii
				it.setColor(Color.parseColor(enabledBGColor))
				it.setStroke(1, Color.parseColor(enabledStrokeColor))
			}
			
			val focusedDrawable = LayerDrawable(arrayOf<Drawable>(focused)).also {
				it.setLayerInset(0, 4, 4, 4, 4)
			}
			
			val enabledDrawable = LayerDrawable(arrayOf<Drawable>(enabled)).also {
				it.setLayerInset(0, 4, 4, 4, 4)
			}
			
			return StateListDrawable().also {
				it.addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
				it.addState(intArrayOf(android.R.attr.state_enabled), enabledDrawable)
			}
		}
		
		fun buttonWithRadius(enabledBGColor: String, pressedBGColor: String, disabledBGColor: String, cornerRadius: Float): StateListDrawable {
			val pressed = GradientDrawable().also {
				it.shape = GradientDrawable.RECTANGLE
				it.setColor(Color.parseColor(pressedBGColor))
				it.cornerRadius = cornerRadius
			}
			
			val enabled = GradientDrawable().also {
				it.shape = GradientDrawable.RECTANGLE
				it.setColor(Color.parseColor(enabledBGColor))
				it.cornerRadius = cornerRadius
			}
			
			val disabled = GradientDrawable().also {
				it.shape = GradientDrawable.RECTANGLE
				it.setColor(Color.parseColor(disabledBGColor))
				it.cornerRadius = cornerRadius
			}
			
			val pressedLayer = LayerDrawable(arrayOf<Drawable>(pressed)).also {
				it.setLayerInset(0, 0, 0, 0, 0)
			}
			
			val enabledLayer = LayerDrawable(arrayOf<Drawable>(enabled)).also {
				it.setLayerInset(0, 0, 0, 0, 0)
			}
			
			val disabledLayer = LayerDrawable(arrayOf<Drawable>(disabled)).also {
				it.setLayerInset(0, 0, 0, 0, 0)
			}
			
			return StateListDrawable().also {
				// The negative attribute matches when the view is not enabled; listed first, it
				// keeps disabled buttons on the disabled color.
				it.addState(intArrayOf(-android.R.attr.state_enabled), disabledLayer)
				it.addState(intArrayOf(android.R.attr.state_pressed), pressedLayer)
				it.addState(intArrayOf(android.R.attr.state_enabled), enabledLayer)
			}
		}
	}
}
