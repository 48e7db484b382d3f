/*
 * Opens a URI in another activity, and does nothing when the URI is null.
 */
package com.veltedor.cameraui.ex

import android.app.Activity
import android.content.Intent
import android.net.Uri

fun Activity.goToUri(uri: Uri?, action: String = Intent.ACTION_VIEW, flags: Int = -1) {
  if (uri != null) {
    startActivity(Intent(action).apply {
      data = uri
      // A value of -1 leaves the intent's flags unset.
      if (flags != -1) {
        this.flags = flags
      }
    })
  }
}
