// Stand-in for the zipoapps premium helper (not served by Maven Central): ends the back flow once the
// rate dialog that a back press showed is closed, as a back press without the dialog would: when the
// back-press handler lets the default back action run, the activity finishes.
package premium

import android.app.Activity
import rate.RateHelper

class BackPressRateListener(private val activity: Activity, private val manager: PremiumManager) :
    RateHelper.OnRateFlowCompleteListener {

    override fun onRateFlowComplete(positive: Boolean) {
        if (manager.backPressHandler.handleBackPress(activity)) activity.finish()
    }
}
