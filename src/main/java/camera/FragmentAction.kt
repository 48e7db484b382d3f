/*
 * A context-taking action that waits until the camera view is laid out, then derives a camera size
 * from it. The short side is the view's width in portrait and its height otherwise. The preview
 * resolution's aspect ratio scales that short side up to the long side. The result is stored
 * through SettingsController before the callback receives the same number.
 */
package camera

import android.content.Context
import androidx.core.view.doOnLayout
import com.veltedor.cameraui.R
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ui.camera.CameraFragment
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.view.CameraView

/**
 * Turns the preview resolution the camera reports into the preview's long side: its aspect ratio
 * times the preview's short side (1.333 x 1080 gives 1440), saves it as the camera size and hands
 * it to the callback.
 */
class FragmentAction(
    private val fragment: CameraFragment,
    private val parameters: CameraParameters,
    private val callback: (Int) -> Unit
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        val cameraView = fragment.requireView().findViewById<CameraView>(R.id.camera_view)
        // Before its first layout the view has no size yet: the size is taken once it has one.
        cameraView.doOnLayout {
            val shortSide = if (fragment.isPortraitOrientation()) cameraView.width else cameraView.height
            // toInt drops the fraction rather than rounding, so 1.5 x 1001 = 1501.5 gives 1501.
            val cameraSize = (parameters.previewResolution.aspectRatio * shortSide).toInt()
            SettingsController.with(context).saveCameraSize(cameraSize)
            callback(cameraSize)
        }
    }
}
