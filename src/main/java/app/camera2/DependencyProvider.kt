package app.camera2

import android.content.Context
import com.veltedor.cameraui.App
import com.veltedor.cameraui.R
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.SettingsController

class DependencyProvider(private val type: Int) : () -> Any {
    override fun invoke(): Any {
        // Type 0 builds the document processor whose class name is stored in resources,
        // any other type returns the preference store
        if (type == 0) {
            val context = App.appContext()
            val className = context.getString(R.string.def_document_processor)
            // The class named in resources needs a public constructor taking a Context, or
            // reflection throws here.
            return Class.forName(className).getConstructor(Context::class.java).newInstance(context) as DocumentProcessor
        }
        // Any type other than 0 gets the preference store.
        return SettingsController.with(App.appContext())
    }
}
