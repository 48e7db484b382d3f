/*
 * Builds a service on demand for its owner. Mode 0 loads the document processor class named by a
 * string resource and creates it with the activity as its `Context`. Any other mode returns the
 * fragment's private "prefs_rating" preferences.
 */
package app.settings.handlers

import android.content.Context
import com.veltedor.cameraui.R
import com.veltedor.cameraui.SettingsActivity
import com.veltedor.cameraui.ui.camera.CameraFragment
import com.veltedor.cameraui.core.DocumentProcessor

class ServiceFactory(private val owner: Any?, private val mode: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                val context = owner as SettingsActivity
                // The processor implementation class is named by a string resource
                val className = context.getString(R.string.def_document_processor)
                // The named class must have a public constructor taking a `Context`; otherwise
                // reflection throws, and so does the cast if the class is not a
                // `DocumentProcessor`.
                return Class.forName(className).getConstructor(Context::class.java).newInstance(context) as DocumentProcessor
            }

            else -> {
                return (owner as CameraFragment).requireContext()
                    .getSharedPreferences("prefs_rating", Context.MODE_PRIVATE)
            }
        }
    }
}
