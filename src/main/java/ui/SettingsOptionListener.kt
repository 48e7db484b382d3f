/*
 * A click listener with two modes: a feature pack purchase followed by a screen refresh, or
 * PremiumManager's helper option.
 */
package ui

import android.view.View
import com.veltedor.cameraui.App
import com.veltedor.cameraui.SettingsActivity
import premium.PremiumManager

/**
 * Mode 0 (the custom footer switch without the feature pack) starts the feature pack purchase; any
 * other value shows the premium helper's option.
 */
class SettingsOptionListener(private val activity: SettingsActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.mode) {
            // Refreshes whatever the outcome, so the custom footer switch shows the current state.
            0 -> App.from(activity).billingController().featurePack1Purchase(activity) { activity.refreshUi() }
            else -> PremiumManager.getInstance().showHelperOption(activity)
        }
    }
}
