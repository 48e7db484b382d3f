/*
 * handleSaved first resolves the file's content Uri with the app's authority. It then either names
 * the chosen folder or copies the bytes into the public Download folder. Any exception along the
 * way ends in a short failure toast instead of a crash. copyToDownloads goes through MediaStore on
 * Android 10 and newer and writes a plain file below that.
 */
package helpers

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import com.veltedor.cameraui.R
import com.veltedor.cameraui.SharingUtils
import com.veltedor.cameraui.core.Compatibility
import com.veltedor.cameraui.core.OutputFile
import java.io.File
import java.io.InputStream

/**
 * What the sharing panel's save button does with the PDF the camera screen made.
 */
object FileSaver {

    /**
     * CameraFragment.saveToGallery: the same copy as the panel's save button.
     */
    fun save(file: OutputFile, activity: Activity) {
        handleSaved(file, activity)
    }

    /**
     * The panel's save button: a PDF in the folder the user chose is already where the user finds
     * it; one in the app's own folder is copied to the public Download folder. The user is told
     * where it is, or that it could not be saved.
     */
    fun handleSaved(file: OutputFile, activity: Activity) {
        val authority = with(SharingUtils) { activity.getAuthority() }
        val place = try {
            if (file.uriString != null) {
                // The result is not used. The call stays inside the try so that any exception it
                // throws leads to the failure toast.
                file.outUri(activity, authority)
                // !! turns a null DocumentFile into an exception caught below, so that case also
                // ends in the failure toast.
                DocumentFile.fromTreeUri(activity, Uri.parse(file.uriString))!!.name + "/" + file.fileName
            } else {
                // use closes the input stream after the copy, whichever branch copyToDownloads
                // takes.
                activity.contentResolver.openInputStream(file.outUri(activity, authority))!!
                    .use { input -> copyToDownloads(file, input, activity) }
            }
        } catch (e: Exception) {
            // Any Exception from resolving, parsing or copying lands here, and no success message
            // follows. Errors are not caught.
            Toast.makeText(activity, R.string.toast_cannot_save_file, Toast.LENGTH_SHORT).show()
            return
        }
        // place fills the message's argument, such as Download/ plus the file name for the copy
        // branch.
        Toast.makeText(activity, activity.getString(R.string.toast_pdf_saved_to, place), Toast.LENGTH_LONG).show()
    }

    /**
     * Returns where the copy went: Download/name.
     */
    private fun copyToDownloads(file: OutputFile, input: InputStream, activity: Activity): String {
        // From Android 10 the copy goes through MediaStore with a relative path. Older versions
        // write straight into the public directory, which needs external storage write access.
        if (Compatibility.hasQ()) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, file.fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, file.mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val resolver = activity.contentResolver
            // insert returns null when the provider refuses, and !! turns that into an exception
            // for handleSaved's catch.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
            resolver.openOutputStream(uri)!!.use { input.copyTo(it) }
        } else {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The result of mkdirs is ignored. If the folder still does not exist, outputStream
            // below throws.
            dir.mkdirs()
            File(dir, file.fileName).outputStream().use { input.copyTo(it) }
        }
        // The label is built from the requested file name, not from any name the store recorded.
        return Environment.DIRECTORY_DOWNLOADS + "/" + file.fileName
    }
}
