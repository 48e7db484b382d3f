/*
 * A click listener that dispatches on mode. Modes other than 0 do nothing on click.
 */
package ui

import android.view.View
import com.veltedor.cameraui.SettingsActivity

/**
 * Mode 0 is the toolbar's back button: it leaves the screen as the back key does.
 */
class FrameClickListener(private val activity: SettingsActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.mode) {
            // Goes through SettingsActivity's static navigateBack rather than finishing directly.
            0 -> SettingsActivity.navigateBack(activity)
        }
    }
}
