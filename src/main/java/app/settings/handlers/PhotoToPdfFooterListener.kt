/*
 * Handles the photo-to-PDF footer switch: it logs the click, stores the state under
 * "key_enable_footer", logs the on or off event, and refreshes the UI.
 */
package app.settings.handlers

import android.widget.CompoundButton
import com.veltedor.cameraui.SettingsActivity
import com.veltedor.cameraui.ex.logEvent

class PhotoToPdfFooterListener(private val activity: SettingsActivity) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        activity.analytics.logEvent("click__opt__add_photo2pdf_footer")
        // The preference is written before the event and the refresh, so `refreshUi()` reads the
        // new value.
        activity.prefs.prefs.edit().putBoolean("key_enable_footer", isChecked).apply()
        activity.analytics.logEvent(
            if (isChecked) "opt__add_photo2pdf_footer__on" else "opt__add_photo2pdf_footer__off"
        )
        activity.refreshUi()
    }
}
