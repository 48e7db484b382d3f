package app.settings.handlers

import android.widget.CompoundButton
import com.veltedor.cameraui.SettingsActivity
import com.veltedor.cameraui.ex.logEvent

/**
 * Mode 0 toggles the custom footer, logged under "custom_header" names. Any other value toggles
 * file saving.
 */
class SettingsToggleListener(private val activity: SettingsActivity, private val mode: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (this.mode) {
            0 -> {
                activity.analytics.logEvent("click__opt__add_custom_header")
                activity.prefs.prefs.edit().putBoolean("key_enable_custom_footer", isChecked).apply()
                activity.analytics.logEvent(
                    if (isChecked) "opt__add_custom_header__on" else "opt__add_custom_header__off"
                )
                activity.refreshUi()
                return
            }

            else -> {
                activity.analytics.logEvent("click__opt__save_files")
                // Turning saving on only asks for folder access here; the on event, writeAutoSave
                // and refresh do not run. With no requester the toggle changes nothing.
                if (isChecked) {
                    val requester = activity.permissionRequester ?: return
                    activity.folderAccessHandler.requestFolderPermission(
                        requester, ResultCallback(
                            activity, 0
                        )
                    )
                    return
                }
                // isChecked is always false at this point, so only the off event is ever logged here.
                activity.analytics.logEvent(
                    if (isChecked) "opt__save_files__on" else "opt__save_files__off"
                )
                activity.prefs.writeAutoSave(isChecked)
                activity.refreshUi()
                return
            }
        }
    }
}
