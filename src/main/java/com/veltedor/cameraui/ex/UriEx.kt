/*
 * An extension that copies whatever a Uri points to into a local file.
 */
package com.veltedor.cameraui.ex

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileNotFoundException

fun Uri.writeToFile(context: Context, file: File) {
  // Copies the content behind this uri (content: or file:) into file, replacing what it held.
  val input = context.contentResolver.openInputStream(this) ?: throw FileNotFoundException(toString())
  // Both streams close on return or on exception. A failure part-way through leaves the file
  // partly written.
  input.use { source ->
    file.outputStream().use { source.copyTo(it) }
  }
}
