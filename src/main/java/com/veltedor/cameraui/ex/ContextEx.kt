/*
 * Loads a drawable resource and tints it with a color resource through the DrawableEx color
 * filter.
 */
package com.veltedor.cameraui.ex

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun Context.drawableWithTint(@DrawableRes drawable: Int, @ColorRes color: Int): Drawable {
  // Throws if the resource yields no drawable.
  val tinted = ContextCompat.getDrawable(this, drawable)!!
  tinted.setColorFilter(ContextCompat.getColor(this, color))
  return tinted
}
