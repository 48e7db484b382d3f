/*
 * Defines how captured images become one output document, from in-memory bytes, a single image
 * file or a list of files, and supplies the output's MIME type and file name. The implementation
 * is picked at runtime by the class name in a string resource.
 */
package com.veltedor.cameraui.core

import android.content.Context
import com.veltedor.cameraui.R
import com.itextpdf.text.DocumentException
import java.io.File
import java.io.IOException

interface DocumentProcessor {
    @Throws(DocumentException::class, IOException::class)
    fun create(pic: ImageBytes, outFile: OutputFile, portrait: Boolean, rotation: Float)

    @Throws(DocumentException::class, IOException::class)
    fun create(picFile: File, outFile: OutputFile, portrait: Boolean)

    @Throws(DocumentException::class, IOException::class)
    fun create(picFiles: List<File>, outFile: OutputFile, portrait: Boolean)

    fun mimeType(): String
    fun makeFileName(): String

    // The file name extension of mimeType(): "pdf" for "application/pdf"
    fun extension(): String = mimeType().substringAfterLast('/')

    companion object {
        // Instantiates the processor class named in the string resources
        fun instance(context: Context): DocumentProcessor {
            val className = context.getString(R.string.document_processor)
            val kClass = Class.forName(className)
            val constructor = kClass.getConstructor(Context::class.java)
            // Each call builds a new instance via reflection; the named class needs a public
            // constructor taking a Context, or the lookup throws.
            return constructor.newInstance(context) as DocumentProcessor
        }
    }
}
