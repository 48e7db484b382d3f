/*
 * A click listener for the premium status row that reaches the billing controller through
 * App.from.
 */
package ui

import android.view.View
import com.veltedor.cameraui.App
import com.veltedor.cameraui.SettingsActivity

/**
 * Mode 0: the premium status row starts the feature pack purchase while the pack is not purchased;
 * with the pack the row only shows that premium is active, and a click changes nothing.
 */
class PremiumStatusClickListener(private val activity: SettingsActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val billing = App.from(activity).billingController()
        when (this.mode) {
            0 -> if (!billing.featurePack1IsPurchased()) {
                // The result callback ignores the outcome and always refreshes, so the row shows
                // the current status either way.
                billing.featurePack1Purchase(activity) { activity.refreshUi() }
            }
        }
    }
}
