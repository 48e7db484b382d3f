/*
 * Renders an HTML string into a TextView with tappable links, parsing in compact mode on Android N
 * and newer and with the legacy parser before that.
 */
package com.veltedor.cameraui.ex

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView

fun TextView.setHtml(source: String) {
  text = fromHtmlCompat(source)
  // Link spans only respond to taps with this movement method.
  movementMethod = LinkMovementMethod.getInstance()
}

private fun fromHtmlCompat(source: String): Spanned {
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT)
  } else {
    @Suppress("DEPRECATION")
    Html.fromHtml(source)
  }
}
