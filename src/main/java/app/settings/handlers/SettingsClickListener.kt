package app.settings.handlers

import android.text.InputType
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.veltedor.cameraui.App
import com.veltedor.cameraui.SettingsActivity
import com.veltedor.cameraui.ex.logEvent
import premium.PremiumManager

/**
 * Mode 0 picks the save folder and 1 edits the custom footer text. Mode 2 and every other value
 * start the feature pack purchase.
 */
class SettingsClickListener(private val activity: SettingsActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.mode) {
            0 -> {
                // Without a permission requester the click is dropped and nothing is logged.
                val requester = activity.permissionRequester ?: return
                activity.analytics.logEvent("settings__click_set_folder")
                // The chosen folder Uri reaches saveFolderUri through CallbackDispatcher mode 1.
                activity.folderAccessHandler.requestFolderPermission(
                    requester, CallbackDispatcher(
                        activity, 1
                    )
                )
                return
            }

            1 -> {
                val context = view.context
                val footerText = activity.prefs.getCustomFooterText()
                val inputCallback = CustomFooterInputCallback(activity)
                // The field starts with the saved footer, blank when none is saved. The positive
                // button stays enabled, even when the input is empty.
                MaterialDialog(context).show {
                    input(
                        prefill = footerText,
                        inputType = InputType.TYPE_CLASS_TEXT,
                        allowEmpty = true,
                        callback = inputCallback
                    )
                    positiveButton()
                    negativeButton()
                }
                return
            }

            2 -> {
                PremiumManager.getInstance()
                App.from(activity).billingController().featurePack1Purchase(activity) { activity.refreshUi() }
                return
            }

            else -> {
                PremiumManager.getInstance()
                App.from(activity).billingController().featurePack1Purchase(activity) { activity.refreshUi() }
                return
            }
        }
    }
}
