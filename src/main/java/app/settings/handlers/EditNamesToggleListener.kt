/*
 * Handles the edit-names switch: it logs a click event and then an on or off event, stores the
 * checked state under "key_edit_file_name_before", and refreshes the activity's UI.
 */
package app.settings.handlers

import android.widget.CompoundButton
import com.veltedor.cameraui.SettingsActivity
import com.veltedor.cameraui.ex.logEvent

class EditNamesToggleListener(private val activity: SettingsActivity) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        activity.analytics.logEvent("click__opt__edit_names")
        if (isChecked) {
            activity.analytics.logEvent("opt__edit_names__on")
        } else {
            activity.analytics.logEvent("opt__edit_names__off")
        }
        // `apply()` updates the in-memory preferences before returning, so `refreshUi()` on the
        // next line already reads the new value.
        activity.prefs.prefs.edit().putBoolean("key_edit_file_name_before", isChecked).apply()
        activity.refreshUi()
    }
}
