/*
 * Writes straight into the SharedPreferences behind activity.prefs, under the raw key
 * key_optimize_image_before_saving.
 */
package ui

import android.widget.CompoundButton
import com.veltedor.cameraui.SettingsActivity

/**
 * Stores whether pictures are compressed before they go into a PDF, then refreshes the screen.
 */
class OptimizeImageToggleListener(private val activity: SettingsActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        activity.prefs.prefs
            .edit()
            .putBoolean("key_optimize_image_before_saving", isChecked)
            .apply()
        activity.refreshUi()
    }
}
