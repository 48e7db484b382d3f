package app.settings.handlers

import android.widget.CompoundButton
import com.veltedor.cameraui.SettingsActivity
import com.veltedor.cameraui.ex.logEvent

class PhotoToPdfFooterListener(private val activity: SettingsActivity) :
    CompoundButton.OnCheckedChangeListener {
    /**
     * apply() updates the in-memory preferences at once, so refreshUi below reads the new
     * "key_enable_footer" value.
     */
    override fun onCheckedChanged(button: CompoundButton, z: Boolean) {
        activity.getAnalytics().logEvent("click__opt__add_photo2pdf_footer")
        val prefs = activity.getPrefs().prefs
        val edit = prefs.edit()
        val putBoolean = edit.putBoolean("key_enable_footer", z)
        putBoolean.apply()
        activity.getAnalytics().logEvent(
            if (z) "opt__add_photo2pdf_footer__on" else "opt__add_photo2pdf_footer__off"
        )
        activity.refreshUi()
    }
}
