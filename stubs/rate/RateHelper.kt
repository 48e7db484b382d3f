// Stand-in for the zipoapps premium helper's rate helper (not served by Maven Central), plain: its
// configuration (see config.Configuration), its preferences (SharedPreferences "premium_helper_prefs"),
// and the rate dialog: an AlertDialog asking whether the user likes the app. "Yes" stores
// rate_intent = "positive" and opens the app's Play Store page, "No" stores "negative"; when the
// dialog closes, the listener hears whether the answer was yes.
// preferences needs an app-wide context: app.tracking.AppContextHolder.INSTANCE.context, which the
// Application sets in onCreate.
package rate

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import app.tracking.AppContextHolder
import config.Configuration
import premium.PremiumManager

class RateHelper internal constructor() {

    enum class RateMode { VALIDATE_INTENT, ALL, NONE }

    fun interface OnRateFlowCompleteListener {
        fun onRateFlowComplete(positive: Boolean)
    }

    val configuration = Configuration()

    val preferences: SharedPreferences
        get() = preferencesOf(AppContextHolder.INSTANCE.context
            ?: throw IllegalStateException("AppContextHolder.INSTANCE.context is not set: set it in Application.onCreate"))

    fun showRateDialog(activity: Activity, listener: OnRateFlowCompleteListener?) {
        var positive = false
        createDialog(activity) { positive = it }.apply {
            setOnDismissListener { listener?.onRateFlowComplete(positive) }
        }.show()
    }

    /** Shows the rate dialog as a dialog fragment, with no listener. */
    fun showRateDialog(fragmentManager: FragmentManager) {
        RateDialogFragment().show(fragmentManager, RateDialogFragment.TAG)
    }

    private fun createDialog(activity: Activity, onAnswer: (Boolean) -> Unit = {}): AlertDialog {
        fun answer(positive: Boolean) {
            preferencesOf(activity).edit().putString(KEY_RATE_INTENT, if (positive) "positive" else "negative").apply()
            onAnswer(positive)
        }
        return AlertDialog.Builder(activity)
            .setTitle("Rate this app")
            .setMessage("Do you like this app? Tell others with a rating on Google Play.")
            .setPositiveButton("Yes, rate it") { _, _ ->
                answer(true)
                openStorePage(activity)
            }
            .setNegativeButton("No, thanks") { _, _ -> answer(false) }
            .create()
    }

    private fun openStorePage(activity: Activity) {
        val id = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }

    class RateDialogFragment : AppCompatDialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            PremiumManager.getInstance().rateHelper.createDialog(requireActivity())

        companion object {
            const val TAG = "premium_helper_rate_dialog"
        }
    }

    companion object {
        const val PREFERENCES_NAME = "premium_helper_prefs"
        const val KEY_RATE_INTENT = "rate_intent"

        private fun preferencesOf(context: Context) = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }
}
