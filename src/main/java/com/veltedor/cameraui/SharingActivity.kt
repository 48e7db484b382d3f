/*
 * Builds one document from images handed to this activity and shares it. On creation it refreshes
 * settings and asks for read access to external storage; only once that is granted does sharePdf
 * read the intent extras and choose the single-image path (EXTRA_STREAM) or the multi-image path
 * (EXTRA_URIS). Each path runs on the main thread but moves to an IO thread to copy the images
 * into cache files, build the output with documentProcessor, pause and delete the copies. Back on
 * the main thread, a successful build logs an analytics event, hands the file to SharingUtils and
 * finishes the activity.
 */
package com.veltedor.cameraui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.veltedor.cameraui.core.ConfigController
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.writeToFile
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SharingActivity : AppCompatActivity() {

    /**
     * Lazy, so each instance is fetched with this activity as context only on first use.
     */
    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    private val documentProcessor by lazy { DocumentProcessor.instance(this) }
    private val configController by lazy { ConfigController.instance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sharing_activity)

        SettingsController.with(this).update()

        Dexter.withActivity(this)
            .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    sharePdf()
                }

                // Continues the request without showing any explanation, so the permission dialog
                // is shown again.
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                    token.continuePermissionRequest()
                }

                // On denial nothing is shared and the activity stays open.
                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                }
            })
            .check()
    }

    private fun sharePdf() {
        // The !! throws a NullPointerException when the intent carries no extras at all.
        val onlyUri = intent.extras!![Intent.EXTRA_STREAM] as Uri?
        val multipleUris = intent.extras!!.getStringArray(EXTRA_URIS)
        // Orientation defaults to portrait when the extra is absent.
        val documentOrientationPortrait = intent.extras!!.getBoolean(EXTRA_DOCUMENT_ORIENTATION_PORTRAIT, true)
        val fromApp = intent.extras!!.getBoolean(EXTRA_FROM_APP, false)
        // A single stream URI takes priority over the array; if neither extra is set, nothing
        // happens.
        when {
            onlyUri != null -> shareOneImage(onlyUri, documentOrientationPortrait, fromApp)
            multipleUris != null -> shareMultipleImages(multipleUris, documentOrientationPortrait)
        }
    }

    private fun shareOneImage(
        uri: Uri,
        documentOrientationPortrait: Boolean,
        fromApp: Boolean
    ) {
        // treeUri may be null, and it is passed to OutputFile unchanged.
        val treeUri = SettingsController.with(this).selectedUriOrNullIfDisabled()

        GlobalScope.launch(Dispatchers.Main) {
            // The copy always uses the fixed name img, so each run overwrites the previous copy.
            val picCacheFile = File(this@SharingActivity.getExternalFilesDir(null), "img")
            val outputFile = OutputFile(treeUri, documentProcessor.makeFileName(), documentProcessor.mimeType())
            var success = false
            // success is set on the IO thread and read only after withContext has returned to the
            // main thread.
            withContext(Dispatchers.IO) {
                uri.writeToFile(this@SharingActivity, picCacheFile)
                try {
                    documentProcessor.create(picCacheFile, outputFile, documentOrientationPortrait)
                    success = true
                } catch (e: IOException) {
                    val message = e.message
                    // Only an IOException whose message contains this text shows a toast, posted
                    // to the UI thread. Any other IOException ends the run with no message and no
                    // share.
                    if (message != null && message.contains("is not a recognized imageformat."))
                        runOnUiThread {
                            Toast.makeText(this@SharingActivity, R.string.error_is_not_a_recognized_imageformat,
                                Toast.LENGTH_SHORT).show()
                        }
                }
                // Blocks the IO thread for 1000 ms on pro or 3000 ms otherwise, and runs whether
                // or not create succeeded.
                Thread.sleep(timeout()) // пауза перед удалением временного файла
                picCacheFile.delete()
            }
            if (success) {
                // fromApp only selects the analytics event name.
                val event = if (fromApp) "share_image" else "share_image_gallery"
                shareFile(outputFile, event)
            }
        }
    }

    /**
     * Length of the pause before cached copies are deleted: 1000 ms when configController reports
     * pro, otherwise 3000 ms.
     */
    private fun timeout(): Long{
        val proVersion = configController.proVersion()
        return if (proVersion) 1000L else 3000L
    }

    private fun shareMultipleImages(
        multipleUris: Array<String>,
        documentOrientationPortrait: Boolean
    ) {
        val treeUri = SettingsController.with(this).selectedUriOrNullIfDisabled()

        GlobalScope.launch(Dispatchers.Main) {
            val outputFile = OutputFile(treeUri, documentProcessor.makeFileName(), documentProcessor.mimeType())
            var success = false
            withContext(Dispatchers.IO) {
                // Copies keep the order of the array and are named from 1, so three URIs give
                // img1, img2 and img3.
                val picCacheFiles = multipleUris.mapIndexed { index, picUri ->
                    val uri = Uri.parse(picUri)
                    val picCacheFile = File(this@SharingActivity.getExternalFilesDir(null), "img${index + 1}")
                    uri.writeToFile(this@SharingActivity, picCacheFile)
                    picCacheFile
                }
                try {
                    documentProcessor.create(picCacheFiles, outputFile, documentOrientationPortrait)
                    success = true
                } catch (e: IOException) {
                    val message = e.message
                    if (message != null && message.contains("is not a recognized imageformat."))
                        runOnUiThread {
                            Toast.makeText(this@SharingActivity, R.string.error_is_not_a_recognized_imageformat,
                                Toast.LENGTH_SHORT).show()
                        }
                }
                Thread.sleep(timeout()) // пауза перед удалением временных файлов
                picCacheFiles.forEach {
                    it.delete()
                }
            }
            if (success) {
                val params = Bundle()
                // quantity is the number of URIs received, for example 3 for three images.
                params.putInt("quantity", multipleUris.size)
                shareFile(outputFile, "share_multiple_images", params)
            }
        }
    }

    /**
     * Logs the event before handing off the file; params stays null for the single-image path.
     * finish then closes the activity.
     */
    private fun shareFile(outputFile: OutputFile, event: String, params: Bundle? = null) {
        firebaseAnalytics.logEvent(event, params)
        SharingUtils.shareFile(outputFile, this)
        finish()
    }

    companion object {

        /**
         * Extra keys that sharePdf reads from the intent that started this activity.
         */
        const val EXTRA_URIS = "extra_uris"
        const val EXTRA_DOCUMENT_ORIENTATION_PORTRAIT = "extra_document_orientation_portrait"
        const val EXTRA_FROM_APP = "extra_from_app"

    }


}
