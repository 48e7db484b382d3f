/*
 * Derives a camera size from the current size ratio times the preview's width in landscape or
 * height otherwise. It saves the value under key_saved_camera_size, then hands it to the callback.
 */
package app.camera2

import android.content.Context
import com.veltedor.cameraui.core.PreferenceStoreFactory
import com.veltedor.cameraui.ui.camera.CameraFragment
import app.settings.handlers.SizeCallback
import settings.CameraSettings

class SaveCameraSizeAction(
    private val fragment: CameraFragment,
    private val config: CameraSettings,
    private val callback: SizeCallback
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        val lp: Int

        if (fragment.isLandscape) {
            // For example, a ratio of 0.5 and a width of 1080 give 540; toInt drops any fraction.
            lp = (config.sizeRatio.current() * fragment.binding!!.preview.width).toInt()
        } else {
            lp = (config.sizeRatio.current() * fragment.binding!!.preview.height).toInt()
        }
        PreferenceStoreFactory.create(fragment.requireContext()).sharedPreferences
            .edit()
            .putInt("key_saved_camera_size", lp)
            .apply()

        callback(lp)
    }
}
