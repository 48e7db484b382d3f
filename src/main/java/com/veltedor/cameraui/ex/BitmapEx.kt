/*
 * Encodes a bitmap into an in-memory byte array at quality 100, using JPEG unless another format
 * is given.
 */
package com.veltedor.cameraui.ex

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

fun Bitmap.toByteArray(format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): ByteArray {
  val stream = ByteArrayOutputStream()
  compress(format, 100, stream)
  return stream.toByteArray()
}
