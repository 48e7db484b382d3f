// Stand-in for the esafirm image picker 3.x launcher (not served by Maven Central): registers an
// activity result contract that opens the system's document picker for images (see
// ImagePickerConfig) and maps its result to the picked images, an empty list when cancelled.
package com.esafirm.imagepicker.features

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.esafirm.imagepicker.model.Image

class ImagePickerLauncher internal constructor(private val launcher: ActivityResultLauncher<ImagePickerConfig>) {
    fun launch(config: ImagePickerConfig) = launcher.launch(config)
}

internal class ImagePickerContract : ActivityResultContract<ImagePickerConfig, List<Image>>() {
    override fun createIntent(context: Context, input: ImagePickerConfig): Intent = input.createIntent()
    override fun parseResult(resultCode: Int, intent: Intent?): List<Image> = imagesOf(resultCode, intent)
}

/** Call it before the activity is started (e.g. in a property initializer), as for any result API. */
fun ComponentActivity.registerImagePicker(callback: (List<Image>) -> Unit): ImagePickerLauncher =
    ImagePickerLauncher(registerForActivityResult(ImagePickerContract()) { callback(it) })
