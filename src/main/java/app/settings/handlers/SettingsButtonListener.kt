package app.settings.handlers

import android.view.View
import com.veltedor.cameraui.SettingsActivity

/**
 * Mode 0 calls the premium helper with "settings"; any other value hands the support fragment
 * manager to it instead.
 */
class SettingsButtonListener(private val activity: SettingsActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this@SettingsButtonListener.mode) {
            0 -> {
                com.zipoapps.premiumhelper.e_2.a_2.a()
                x6.c_2.a_2.a(activity, "settings", -1)
                return
            }

            else -> {
                val supportFragmentManager = activity.supportFragmentManager
                com.zipoapps.premiumhelper.e_2.a_2.a().o.f(supportFragmentManager, -1, null, null)
                return
            }
        }
    }
}
