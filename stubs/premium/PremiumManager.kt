// Stand-in for the zipoapps premium helper's main object (not served by Maven Central), plain: the
// rate helper, the back-press handler and the two flags the settings screen uses. Premium state is
// not here: the app's own BillingController answers it.
package premium

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.delay
import rate.RateHelper

class PremiumManager private constructor() {
    val rateHelper = RateHelper()
    val backPressHandler = BackPressHandler()

    /** Whether settings shows the helper's option row; the stand-in offers none unless a test says so. */
    @Volatile
    var isHelperOptionAvailable = false

    /**
     * Called before the app opens another app's screen, so that coming back is no new app start; the
     * stand-in shows nothing on app start.
     */
    fun ignoreNextAppStart() {
    }

    /**
     * A happy moment, [delay] ms from now: the helper would show an ad or its rate dialog where its
     * configuration asks for one; the stand-in has no ads and shows nothing.
     */
    suspend fun onHappyMoment(activity: AppCompatActivity, delay: Long) {
        delay(delay)
    }

    /** The helper's option row was clicked: the stand-in has nothing to set, and a plain dialog says so. */
    fun showHelperOption(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Options")
            .setMessage("There are no options to change.")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    companion object {
        private val instance = PremiumManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** Decides what a back press does when no rate dialog comes first: the default back action (true). */
class BackPressHandler internal constructor() {
    fun handleBackPress(activity: Activity): Boolean = true
}
