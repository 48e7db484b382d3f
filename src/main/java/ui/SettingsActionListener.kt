/*
 * A click listener whose mode picks between two actions. One is a feature pack purchase that
 * refreshes the screen when it ends. The other is an about dialog that also logs Event.ABOUT.
 */
package ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.veltedor.cameraui.App
import com.veltedor.cameraui.Event
import com.veltedor.cameraui.R
import com.veltedor.cameraui.SettingsActivity
import com.veltedor.cameraui.ex.logEvent

/**
 * Mode 0 (the footer switch without the feature pack) starts the feature pack purchase; any other
 * value shows the app's name and version.
 */
class SettingsActionListener(private val activity: SettingsActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.mode) {
            // The refresh runs whatever the purchase outcome, so the footer switch reflects the
            // new state.
            0 -> App.from(activity).billingController().featurePack1Purchase(activity) { activity.refreshUi() }

            else -> {
                activity.analytics.logEvent(Event.ABOUT)
                // The version shown is that of the installed package, read through the package
                // manager.
                val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                // The OK button has no listener, so a tap only dismisses the dialog.
                AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(activity.getString(R.string.settings_about_version, version))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }
}
