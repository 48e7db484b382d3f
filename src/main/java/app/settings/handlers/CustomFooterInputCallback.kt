/*
 * A MaterialDialog input callback written as a plain function object that the dialog invokes with
 * the confirmed text. The dialog argument is never read.
 */
package app.settings.handlers

import com.afollestad.materialdialogs.MaterialDialog
import com.veltedor.cameraui.SettingsActivity

/**
 * Takes the text confirmed in the custom footer dialog: stores it as the custom footer text and
 * refreshes the screen, which shows it.
 */
class CustomFooterInputCallback(private val activity: SettingsActivity) : (MaterialDialog, CharSequence) -> Unit {
    override fun invoke(dialog: MaterialDialog, text: CharSequence) {
        activity.prefs.writeCustomFooterText(text.toString())
        // This runs after the write, so the refreshed screen reads the new text.
        activity.refreshUi()
    }
}
