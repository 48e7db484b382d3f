/*
 * Receives a folder result as an untyped value and, in mode 0, hands it to SettingsActivity as a
 * Uri.
 */
package app.settings.handlers

import android.net.Uri
import com.veltedor.cameraui.SettingsActivity

/**
 * Mode 0 receives the outcome of turning auto-save on: the chosen folder Uri is saved (which turns
 * auto-save on), and null (no folder) clears it.
 */
class ResultCallback(private val activity: SettingsActivity, private val mode: Int) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        when (this.mode) {
            // The cast needs a Uri or null. Any other type throws ClassCastException.
            0 -> activity.saveFolderUri(o as Uri?)
        }
        return Unit
    }
}
