/*
 * Applies a solid tint with SRC_ATOP blending, using BlendModeColorFilter on Android Q and newer
 * and the deprecated PorterDuff overload on older releases.
 */
package com.veltedor.cameraui.ex

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build

import androidx.annotation.ColorInt

fun Drawable.setColorFilter(@ColorInt color: Int) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    setColorFilter(BlendModeColorFilter(color, BlendMode.SRC_ATOP))
  } else {
    @Suppress("DEPRECATION")
    setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
  }
}
