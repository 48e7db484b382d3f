/*
 * Builds the DocumentProcessor by reflection from a class name in a string resource, using that
 * class's constructor that takes a single Context, and gives it the application context.
 */
package com.veltedor.cameraui.ui.camera

import android.content.Context
import com.veltedor.cameraui.App
import com.veltedor.cameraui.R
import com.veltedor.cameraui.core.DocumentProcessor

object DocumentProcessorFactory : () -> DocumentProcessor {
    override fun invoke(): DocumentProcessor {
        val appContext: Context = App.getInstance()
        // The implementation class is configured through a string resource
        val className = appContext.getString(R.string.document_processor)
        // A missing class or constructor, or a class that is not a DocumentProcessor, throws on
        // the first use of the presenter's processor.
        return Class.forName(className)
            .getConstructor(Context::class.java)
            .newInstance(appContext) as DocumentProcessor
    }
}
