/*
 * A click listener for two settings rows chosen by mode. One opens the system's app details. The
 * other opens the most recently saved document through SharingUtils.
 */
package ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.veltedor.cameraui.Event
import com.veltedor.cameraui.SettingsActivity
import com.veltedor.cameraui.SharingUtils
import com.veltedor.cameraui.ex.logEvent

/**
 * Mode 0 opens this app's page in the system settings (its permissions); any other value opens the
 * last saved document.
 */
class SettingsItemClickListener(private val activity: SettingsActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.mode) {
            // ACTION_APPLICATION_DETAILS_SETTINGS needs a package: Uri, and fromParts builds
            // package: followed by the app's package name.
            0 -> activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            )

            else -> {
                // Looked up again: the file may be gone since the screen enabled the row.
                val file = SettingsActivity.findLatestSavedFile(activity) ?: return
                // Logged only when a file was found, because the early return comes first.
                activity.analytics.logEvent(Event.SETTINGS_OPEN_LAST_DOCUMENT)
                // The content Uri is built with the app's authority, the same one FileSaver uses.
                SharingUtils.openDocument(file.outUri(activity, with(SharingUtils) { activity.getAuthority() }), activity)
            }
        }
    }
}
