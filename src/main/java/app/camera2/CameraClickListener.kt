package app.camera2

import android.Manifest
import android.graphics.Bitmap
import android.view.View
import app.rennero.RenneRo
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.ImageData
import com.veltedor.cameraui.core.PdfFile
import com.veltedor.cameraui.ui.camera.CameraFragment
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.CrashLogger
import moxy.presenterScope
import permissions.PermissionChecker

class CameraClickListener(private val fragment: CameraFragment, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Type 0 toggles the orientation button, any other type takes a photo
        if (type == 0) {
            // Return before touching the binding when the fragment is detached or has no context,
            // since the binding and icon need an attached fragment.
            if (!fragment.isAdded || fragment.context == null) {
                return
            }

            fragment.mirror = !fragment.mirror

            fragment.binding!!.orientationButton.setImageDrawable(fragment.orientationIcon(fragment.mirror))

            RenneRo.logEvent(fragment.analytics, "orientation_button_click")
        } else {
            // Without camera permission nothing is logged or counted; permission is requested
            // instead.
            if (PermissionChecker.hasPermission(fragment.requireContext(), Manifest.permission.CAMERA)) {
                RenneRo.logEvent(fragment.analytics, "take_photo")

                // Counts every permitted tap, even when no camera is available; a missing key
                // starts from 0, so the first tap stores 1.
                fragment.prefs.edit()
                    .putInt("pref_photo_taken", fragment.prefs.getInt("pref_photo_taken", 0) + 1).apply()

                val camera = fragment.fotoapparat
                if (camera != null) {
                    // The capture starts at tap time, on the calling thread, before any coroutine
                    // work.
                    val photoResult = camera.takePicture()
                    val presenter = fragment.presenter
                    // Mirror and path are read now, so a toggle while this photo is processed does
                    // not change it.
                    val mirror = fragment.mirror
                    val settings = presenter.settings
                    // Auto-saved photos get a target path, others are kept without one
                    val path = if (settings.sharedPreferences.getBoolean("key_auto_save", false)) settings.autoSavePath() else null

                    presenter.presenterScope.launch {
                        presenter.viewState.setLoading(true)
                        val fileName = presenter.documentProcessor.makeFileName(null)
                        val mimeType = presenter.documentProcessor.mimeType()
                        val file = PdfFile(path, fileName, mimeType)
                        // The current file is set before processing and cleared again if
                        // processing throws.
                        presenter.currentFile = file

                        // Decoding, JPEG compression and document creation stay off the main
                        // thread.
                        withContext(Dispatchers.IO) {
                            try {
                                val photo = photoResult.toBitmap().await()
                                ByteArrayOutputStream().use { stream ->
                                    val bitmap = photo.bitmap
                                    // Quality 100 keeps the JPEG at full quality before the
                                    // processor gets it.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                    val processor = presenter.documentProcessor
                                    val imageData = ImageData(stream.toByteArray(), bitmap.width, bitmap.height)
                                    val rotation = photo.rotationDegrees.toFloat()
                                    val optimize = presenter.settings.sharedPreferences.getBoolean("key_optimize_image_before_saving", false)
                                    val pageSize = presenter.settings.pageSize()
                                    val pageOrientation = presenter.settings.pageOrientation()
                                    processor.create(imageData, rotation, file, DocumentProcessor.Options(pageSize, pageOrientation, mirror, optimize))
                                }
                                true
                            } catch (e: Exception) {
                                CrashLogger.getInstance().log(e)
                                presenter.currentFile = null
                            }
                        }

                        // Runs after the IO block ends, whether it finished or logged an
                        // exception.
                        presenter.viewState.showSavedPhoto(file)
                        presenter.viewState.hideLoading()
                    }
                }
            } else {
                fragment.requestCameraPermission()
            }
        }
    }
}
