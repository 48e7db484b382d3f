// Stand-in for the zipoapps premium helper's main object (not served by Maven Central), plain: the
// rate helper, the back-press handler and the two flags the settings screen uses. Premium state is
// not here: the app's own BillingController answers it.
// Obfuscated calls in the first commit and the members they stand for:
//   com.zipoapps.premiumhelper.e_2.a_2.a()          -> PremiumManager.getInstance()
//   e_2.a_2.a().o.f(fragmentManager, -1, null, null) -> PremiumManager.getInstance().rateHelper.showRateDialog(fragmentManager)
//   e_2.a_2.a().g()                                 -> PremiumManager.getInstance().ignoreNextAppStart()
//   e_2.a_2.a().h()                                 -> PremiumManager.getInstance().isHelperOptionAvailable
//   (the settings row it shows, when clicked)        -> PremiumManager.getInstance().showHelperOption(activity)
//   PermissionRequester .f / .g / .h / .i / .e()    -> onGranted / onDenied / onRationale / onPermanentlyDenied / request()
//   sharing.ShareSettings.getInstance().delayedShare(delay, activity) -> PremiumManager.getInstance().onHappyMoment(activity, delay)
// (ExitAds' .h.h() and .i.g(key) are in files outside the build and have no member here.)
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
