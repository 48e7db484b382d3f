/*
 * Shrinks a size to fit inside a square bound while keeping its aspect ratio.
 */
package com.veltedor.cameraui.ex

import android.util.Size

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

fun Size.scale(maxDimen: Int): Size {
  // A size whose larger side equals maxDimen is still scaled, with a factor of 1.
  if (max(width, height) < maxDimen) return this
  // The smaller ratio makes the larger side land on maxDimen: 4000x3000 with 1000 gives 0.25, so
  // the result is 1000x750.
  val scale = min(maxDimen / width.toFloat(), maxDimen / height.toFloat())
  val resultWidth = (width * scale).roundToInt()
  val resultHeight = (height * scale).roundToInt()
  return Size(resultWidth, resultHeight)
}
