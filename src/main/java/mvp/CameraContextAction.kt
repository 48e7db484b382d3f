/*
 * A context-taking action that sets iv_action's image from getOrientedDrawable for the fragment's
 * isPortrait value.
 */
package mvp

import android.content.Context
import android.widget.ImageView
import com.veltedor.cameraui.R
import com.veltedor.cameraui.ui.camera.CameraFragment

/**
 * Shows the orientation button's icon for the fragment's current document orientation, e.g. after
 * the fragment was recreated with landscape chosen.
 */
class CameraContextAction(private val fragment: CameraFragment) : (Context) -> Unit {
    override fun invoke(context: Context) {
        // requireView throws when the fragment has no view, so this must run only once the view
        // exists.
        fragment.requireView().findViewById<ImageView>(R.id.iv_action)
            .setImageDrawable(fragment.getOrientedDrawable(fragment.isPortrait))
    }
}
