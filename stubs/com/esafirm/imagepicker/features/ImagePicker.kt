// Stand-in for the esafirm image picker 2.x builder API (not served by Maven Central): the builder
// fills an ImagePickerConfig, and start() opens the system's document picker with it (see
// ImagePickerConfig) through the fragment's startActivityForResult; the fragment's
// onActivityResult hands the result to shouldHandle and getImages.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.model.Image

class ImagePicker private constructor(private val fragment: Fragment) {
    private val config = ImagePickerConfig()

    fun folderMode(folderMode: Boolean) = apply { config.isFolderMode = folderMode }
    fun toolbarFolderTitle(title: String) = apply { config.folderTitle = title }
    fun includeVideo(include: Boolean) = apply { config.isIncludeVideo = include }
    fun multi() = apply { config.mode = ImagePickerMode.MULTIPLE }
    fun showCamera(show: Boolean) = apply { config.isShowCamera = show }
    fun enableLog(isEnable: Boolean) = apply { config.enableLog(isEnable) }

    @Suppress("DEPRECATION")
    fun start() = fragment.startActivityForResult(config.createIntent(), RC_IMAGE_PICKER)

    companion object {
        const val RC_IMAGE_PICKER = 553

        @JvmStatic
        fun create(fragment: Fragment) = ImagePicker(fragment)

        @JvmStatic
        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null

        @JvmStatic
        fun getImages(data: Intent?): List<Image> = imagesOf(Activity.RESULT_OK, data)
    }
}
