/*
 * Handles taps on a CameraFragment, with the action chosen by the integer passed at construction.
 * Type 0 flips the fragment's portrait flag and redraws the action icon to match. Any other type
 * needs camera permission, counts the photo in the rating preferences and starts a capture. It
 * then moves to the presenter's scope, which turns the capture into a JPEG on the IO dispatcher
 * and hands it to the presenter's processor. The result returns through the presenter's view
 * state, and presenter.outputFile holds the target file only while the save has not failed.
 */
package app.camera2

import android.Manifest
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.veltedor.cameraui.R
import com.veltedor.cameraui.core.ImageBytes
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.ex.logEvent
import com.veltedor.cameraui.ui.camera.CameraFragment
import helpers.PermissionHelper
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.CrashLogger
import moxy.presenterScope

class CameraClickListener(private val fragment: CameraFragment, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Type 0 toggles the orientation button, any other type takes a photo
        if (type == 0) {
            // requireView below throws when the fragment is detached, so the tap is dropped here
            // instead.
            if (!fragment.isAdded || fragment.context == null) {
                return
            }

            // The flag flips before the icon is drawn, so getOrientedDrawable gets the new state.
            fragment.isPortrait = !fragment.isPortrait

            fragment.requireView().findViewById<ImageView>(R.id.iv_action).setImageDrawable(fragment.getOrientedDrawable(fragment.isPortrait))

            fragment.analytics.logEvent("orientation_button_click")
        } else {
            if (PermissionHelper.hasPermission(fragment.requireContext(), Manifest.permission.CAMERA)) {
                fragment.analytics.logEvent("take_photo")

                // A missing key counts as 0, so the first photo stores 1 and a stored 4 becomes 5;
                // this runs even when cameraController is null.
                fragment.ratingPrefs.edit()
                    .putInt("pref_photo_taken", fragment.ratingPrefs.getInt("pref_photo_taken", 0) + 1).apply()

                val camera = fragment.cameraController
                if (camera != null) {
                    // The capture starts right away on the click; the bitmap it yields is only
                    // awaited later inside the IO block.
                    val photoResult = camera.takePicture()
                    val presenter = fragment.presenter
                    // Orientation and path are read now, so a toggle while this photo is processed
                    // does not change it.
                    val mirror = fragment.isPortrait
                    val settings = presenter.settings
                    // Auto-saved photos get a target path, others are kept without one
                    val path = if (settings.autoSave()) settings.rawSelectedUri() else null

                    presenter.presenterScope.launch {
                        presenter.viewState.setLoading(true)
                        val fileName = presenter.processor.makeFileName()
                        val mimeType = presenter.processor.mimeType()
                        val file = OutputFile(path, fileName, mimeType)
                        // The file is published before writing, so it is already set while loading
                        // shows.
                        presenter.outputFile = file

                        val saved = withContext(Dispatchers.IO) {
                            try {
                                val photo = photoResult.toBitmap().await()
                                ByteArrayOutputStream().use { stream ->
                                    val bitmap = photo.bitmap
                                    // Quality 100 is the top JPEG setting; the width and height
                                    // passed on come from the bitmap, not from the encoded bytes.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                    val processor = presenter.processor
                                    val imageData = ImageBytes(stream.toByteArray(), bitmap.width, bitmap.height)
                                    val rotation = photo.rotationDegrees.toFloat()
                                    // The processor reads the optimise and footer settings itself.
                                    processor.create(imageData, file, mirror, rotation)
                                }
                                true
                            } catch (e: Exception) {
                                CrashLogger.getInstance().log(e)
                                presenter.outputFile = null
                                false
                            }
                        }

                        // Runs after the IO block ends: the document is offered when it was
                        // written, else the loading ends and the user is told.
                        if (saved) {
                            presenter.viewState.showSavedPhoto(file)
                            presenter.viewState.hideLoading()
                        } else {
                            presenter.viewState.setLoading(false)
                            presenter.viewState.onSaveFinished(file, false)
                        }
                    }
                }
            } else {
                // Without camera permission nothing is captured or counted; the fragment runs its
                // permission flow instead.
                fragment.checkPermissionAndStart()
            }
        }
    }
}
