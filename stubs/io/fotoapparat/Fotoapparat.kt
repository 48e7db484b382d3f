// Stand-in for the camera library fotoapparat 2.x (not served by Maven Central): the Fotoapparat
// API that NewCameraFragment and CameraFragment use, driving a plain stand-in device instead of a
// camera. Like a phone's back camera, the device's preview resolution is given in the sensor's
// landscape orientation: the CameraView's size with the long side as width (1280x960 while the view
// is not laid out). A picture is a white bitmap of that resolution, with rotationDegrees 90 when the
// screen is in portrait and 0 otherwise, unless a run sets its own: Fotoapparat.testPicture and
// testRotationDegrees. Tests find the camera last created in Fotoapparat.lastCreated and check
// isStarted. Callbacks (whenAvailable, cameraErrorCallback) run on the main looper.
package io.fotoapparat

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.result.PendingResult
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

class Fotoapparat(
    private val context: Context,
    val view: CameraView,
    val focusView: FocusView? = null,
    lensPosition: LensPositionSelector = back(),
    val scaleType: ScaleType = ScaleType.CenterCrop,
    private val logger: Logger = Logger {},
    private val cameraErrorCallback: (Exception) -> Unit = {}
) {
    /** The device lens the selector chose; null when none matched, and then start() fails. */
    val lens: LensPosition? = DEVICE_LENSES.lensPosition()

    @Volatile
    var isStarted = false
        private set

    init {
        lastCreated = this
    }

    // Starts at once on the calling thread, where fotoapparat opens the camera on its own
    // background executor.
    fun start() {
        when {
            isStarted -> logger.log("Camera is already started")
            lens == null -> {
                logger.log("No lens matches the selector")
                Handler(Looper.getMainLooper()).post {
                    cameraErrorCallback(IllegalStateException("No camera matches the lens position selector"))
                }
            }
            else -> {
                isStarted = true
                logger.log("Camera started: $lens")
            }
        }
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false
        logger.log("Camera stopped")
    }

    /** The parameters in use, or null once delivered when the camera is not running then. */
    val currentParameters: PendingResult<CameraParameters>
        get() = PendingResult(view) { if (isStarted) CameraParameters(previewResolution()) else null }

    /** Takes the picture now; awaiting it fails when the camera was not running. */
    fun takePicture(): PhotoResult {
        val started = isStarted
        logger.log(if (started) "Taking a picture" else "Cannot take a picture: the camera is not started")
        val picture = testPicture
        val resolution = previewResolution()
        val rotation = testRotationDegrees ?: deviceRotationDegrees()
        return PhotoResult {
            if (started) BitmapPhoto(picture ?: whitePicture(resolution), rotation) else null
        }
    }

    private fun previewResolution(): Resolution {
        val width = view.width
        val height = view.height
        return if (width > 0 && height > 0) Resolution(maxOf(width, height), minOf(width, height))
        else DEFAULT_RESOLUTION
    }

    private fun deviceRotationDegrees() =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 90 else 0

    private fun whitePicture(resolution: Resolution): Bitmap =
        Bitmap.createBitmap(resolution.width, resolution.height, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.WHITE) }

    companion object {
        private val DEVICE_LENSES = listOf(LensPosition.Back, LensPosition.Front)
        private val DEFAULT_RESOLUTION = Resolution(1280, 960)

        /** For tests: the picture every takePicture() returns instead of a white one. */
        @Volatile
        @JvmStatic
        var testPicture: Bitmap? = null

        /** For tests: the rotation every picture reports instead of the device's. */
        @Volatile
        @JvmStatic
        var testRotationDegrees: Int? = null

        /** The Fotoapparat created last. */
        @Volatile
        @JvmStatic
        var lastCreated: Fotoapparat? = null
    }
}
