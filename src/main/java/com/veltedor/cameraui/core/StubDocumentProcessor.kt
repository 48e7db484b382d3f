/*
 * Satisfies DocumentProcessor without producing any output: each create returns at once, the
 * context goes unused, and the file name and MIME type are fixed strings.
 */
package com.veltedor.cameraui.core

import android.content.Context
import java.io.File

class StubDocumentProcessor(context: Context) : DocumentProcessor {

    override fun create(pic: ImageBytes, outFile: OutputFile, portrait: Boolean, rotation: Float) {}
    override fun create(picFile: File, outFile: OutputFile, portrait: Boolean) {}
    override fun create(picFiles: List<File>, outFile: OutputFile, portrait: Boolean) {}
    override fun makeFileName(): String = "stub"
    override fun mimeType(): String = "stub/stub"
}
