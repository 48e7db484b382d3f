package app.settings.handlers

import android.view.View
import com.veltedor.cameraui.App
import com.veltedor.cameraui.SettingsActivity
import premium.PremiumManager

/**
 * Mode 0 starts the feature pack purchase; any other value hands the support fragment manager to
 * the premium helper's rate dialog.
 */
class SettingsButtonListener(private val activity: SettingsActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.mode) {
            0 -> {
                PremiumManager.getInstance()
                App.from(activity).billingController().featurePack1Purchase(activity) { activity.refreshUi() }
                return
            }

            else -> {
                val supportFragmentManager = activity.supportFragmentManager
                PremiumManager.getInstance().rateHelper.showRateDialog(supportFragmentManager)
                return
            }
        }
    }
}
