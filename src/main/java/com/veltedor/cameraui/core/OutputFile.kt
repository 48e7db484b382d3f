/*
 * Decides where one generated document is written: a plain file in the app's external files
 * directory when uriString is null, or a new document inside a user-granted folder tree otherwise.
 * outStream creates that document and opens a stream to it. outUri later finds it again by
 * fileName, so for a tree it needs outStream to have run first.
 */
package com.veltedor.cameraui.core

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.OutputStream

data class OutputFile(val uriString: String?, val fileName: String, val mimeType: String) {
    fun outStream(context: Context): OutputStream {
        val uri = if (uriString == null) {
            val file = File(context.getExternalFilesDir(null), fileName)
            Uri.fromFile(file)
        } else {
            val dir = DocumentFile.fromTreeUri(context, Uri.parse(uriString))!!
            val file = dir.createFile(mimeType, fileName)!!
            file.uri
        }
        return context.contentResolver.openOutputStream(uri)!!
    }

    fun outUri(context: Context, authority: String): Uri = (if (uriString == null) {
        val file = File(context.getExternalFilesDir(null), fileName)
        FileProvider.getUriForFile(context, authority, file)
    } else {
        val dir = DocumentFile.fromTreeUri(context, Uri.parse(uriString))!!
        val file = dir.findFile(fileName)
        file!!.uri
    })!!
}
