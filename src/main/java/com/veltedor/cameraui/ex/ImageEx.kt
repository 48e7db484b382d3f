/*
 * Converts a picked image to a Uri: its own uri when Compatibility.hasQ() is true, otherwise a
 * file Uri built from its path.
 */
package com.veltedor.cameraui.ex

import android.net.Uri

import com.esafirm.imagepicker.model.Image
import com.veltedor.cameraui.core.Compatibility

import java.io.File

fun Image.toUri(): Uri {
  return if (Compatibility.hasQ()) {
    uri
  } else {
    Uri.fromFile(File(path))
  }
}
