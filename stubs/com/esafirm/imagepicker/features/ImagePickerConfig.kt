// Stand-in for the esafirm image picker 3.x configuration (not served by Maven Central). Picking
// goes through the system's document picker (Intent.ACTION_OPEN_DOCUMENT); the config maps onto
// that intent where an intent can say it: MULTIPLE -> EXTRA_ALLOW_MULTIPLE, isIncludeVideo -> video
// MIME types too, folderTitle -> Intent.EXTRA_TITLE. isFolderMode and isShowCamera have no
// counterpart in the document picker (it browses folders itself and offers no camera).
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.esafirm.imagepicker.model.Image

enum class ImagePickerMode { SINGLE, MULTIPLE }

class ImagePickerConfig {
    var mode = ImagePickerMode.MULTIPLE
    var isFolderMode = false
    var isIncludeVideo = false
    var isShowCamera = true
    var folderTitle: String? = null
    internal var isLogEnabled = false
}

fun ImagePickerConfig(builder: ImagePickerConfig.() -> Unit): ImagePickerConfig = ImagePickerConfig().apply(builder)

/** Logs the picker's intents and results to logcat (tag "ImagePicker") when [isEnable]. */
fun ImagePickerConfig.enableLog(isEnable: Boolean) {
    isLogEnabled = isEnable
}

private const val TAG = "ImagePicker"

internal fun ImagePickerConfig.createIntent(): Intent =
    Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        if (isIncludeVideo) {
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        } else {
            type = "image/*"
        }
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mode == ImagePickerMode.MULTIPLE)
        folderTitle?.let { putExtra(Intent.EXTRA_TITLE, it) }
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }.also { if (isLogEnabled) Log.d(TAG, "Picking with $it ${it.extras}") }

/** The picked images of a document picker result: none when it was cancelled. */
internal fun imagesOf(resultCode: Int, data: Intent?): List<Image> {
    if (resultCode != Activity.RESULT_OK || data == null) return emptyList()
    val clip = data.clipData
    val uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } else listOfNotNull(data.data)
    return uris.distinct().map(::Image)
}
