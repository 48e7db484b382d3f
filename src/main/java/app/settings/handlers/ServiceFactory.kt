package app.settings.handlers

import android.content.Context
import com.veltedor.cameraui.SettingsActivity
import com.veltedor.cameraui.ui.camera.CameraFragment
import com.veltedor.cameraui.core.DocumentProcessor

class ServiceFactory(private val owner: Any?, private val mode: Int) : () -> Any? {
    override fun invoke(): Any? {
        // Mode 0 builds a DocumentProcessor by reflection; any other value returns the fragment's
        // "prefs_rating" preferences.
        val target = this.owner
        when (this@ServiceFactory.mode) {
            0 -> {
                val context = (target as SettingsActivity)
                val args = arrayOfNulls<Any>(1)
                args[0] = context
                // The processor implementation class is named by a string resource
                val string = context.getString(2131886276)
                // The named class needs a public constructor taking one Context. A missing class
                // or constructor throws rather than returning null.
                val constructor =
                    Class.forName(string).getConstructor(Context::class.java)
                val instance = constructor.newInstance(*args)
                return instance as DocumentProcessor
            }

            else -> {
                // requireContext throws if the fragment is not attached.
                return (target as CameraFragment).requireContext()
                    .getSharedPreferences("prefs_rating", 0)
            }
        }
    }
}
