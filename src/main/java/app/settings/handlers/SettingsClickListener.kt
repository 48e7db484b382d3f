package app.settings.handlers

import analytics.AnalyticsUtils
import android.view.View
import com.veltedor.cameraui.SettingsActivity

/**
 * Mode 0 picks the save folder and 1 edits the custom footer text. Mode 2 and every other value
 * make the same premium helper call with "settings".
 */
class SettingsClickListener(private val activity: SettingsActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this@SettingsClickListener.mode) {
            0 -> {
                // Without a permission requester the click is dropped and nothing is logged.
                val requester = activity.permissionRequester ?: return
                AnalyticsUtils.logEvent(activity.getAnalytics(), "settings__click_set_folder")
                // The chosen folder Uri reaches saveFolderUri through CallbackDispatcher mode 1.
                activity.resultLauncherHolder.requestFolderPermission(
                    requester, CallbackDispatcher(
                        activity, 1
                    )
                )
                return
            }

            1 -> {
                val context = view.context
                val dialog = T0.d_2(context)
                val footerText = activity.getPrefs().getCustomFooterText()
                val inputCallback = CustomFooterInputCallback(activity)
                com.google.android.play.core.appupdate.d_2.l(dialog, 2131558536, 62)
                val preShowAction = N4.s_2(dialog, 4)
                dialog.h.add(preShowAction)
                val buttonsLayout = dialog.g.buttonsLayout
                var hasVisibleButtons = false
                if (buttonsLayout != null) {
                    val visibleButtons = buttonsLayout.visibleButtons
                    if (visibleButtons != null) {
                        hasVisibleButtons = visibleButtons.isNotEmpty()
                    }
                }
                if (!hasVisibleButtons) {
                    T0.d_2.c(dialog, null, 6)
                }
                T0.d_2.c(dialog, Q4.E_2(5, dialog, inputCallback), 3)
                val windowContext = dialog.m
                windowContext.resources
                val inputField = f7.b_2.m(dialog)
                // An empty saved footer leaves the field blank. Otherwise the text is set now and
                // again by a show listener, which runs at once if the dialog is already showing.
                if (footerText.length > 0) {
                    inputField.setText(footerText)
                    val textSetter = Q4.z_2(3, inputField, footerText)
                    val showListeners = dialog.i
                    showListeners.add(textSetter)
                    if (dialog.isShowing) {
                        I.a_2.A(showListeners, dialog)
                    }
                    dialog.setOnShowListener(V0.a_2(dialog))
                }
                // The positive button starts enabled, even when the input is empty.
                e7.b_2.i(dialog, T0.f_2.POSITIVE).isEnabled = true
                windowContext.resources
                val inputView = f7.b_2.m(dialog)
                f7.b_2.n(dialog).setHint(null)
                inputView.setInputType(1)
                b1.b_2.b(inputView, windowContext, 2130969377, 2130969378)
                val font = dialog.e
                // The custom typeface is applied only when the dialog has one.
                if (font != null) {
                    inputView.setTypeface(font)
                }
                val watchedField = f7.b_2.m(dialog)
                val textWatcherCallback = X0.a_2(1)
                watchedField.addTextChangedListener(U4.o_2(textWatcherCallback, 1))
                T0.d_2.c(dialog, null, 6)
                T0.d_2.b(dialog, null, 6)
                dialog.show()
                return
            }

            2 -> {
                com.zipoapps.premiumhelper.e_2.a_2.a()
                x6.c_2.a_2.a(activity, "settings", -1)
                return
            }

            else -> {
                com.zipoapps.premiumhelper.e_2.a_2.a()
                x6.c_2.a_2.a(activity, "settings", -1)
                return
            }
        }
    }
}
