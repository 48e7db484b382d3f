// Stand-in for the esafirm image picker's picked image (not served by Maven Central): the picked
// document's uri and its path: the file path for a file: uri; a content: uri has none, so there it
// is the uri's path part.
package com.esafirm.imagepicker.model

import android.net.Uri

/**
 * Unlike the library's Image, there is no id or name.
 */
data class Image(val uri: Uri, val path: String) {
    internal constructor(uri: Uri) : this(uri, uri.path ?: uri.toString())
}
