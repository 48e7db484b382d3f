/*
 * Opens the app's generated documents in other apps, either by sharing them or by opening them for
 * viewing. shareFile first raises the stored document counter. It then logs an analytics event
 * with that counter and the seconds since the first launch, and starts a chooser over the send
 * intent from makeIntent. openDocument turns file-scheme URIs into FileProvider content URIs and
 * starts a view intent typed by the configured document processor.
 */
package com.veltedor.cameraui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import com.veltedor.cameraui.core.ConfigController
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.SettingsController
import com.google.firebase.analytics.FirebaseAnalytics

object SharingUtils {

    private const val AUTHORITY = ".file.provider"

    fun shareFile(file: OutputFile, activity: Activity) {
        SettingsController.with(activity) {
            // The counter is raised before the bundle below is built, so the logged pdf_count
            // already includes this share.
            increasePdfCounter()
        }

        activity.apply {
            val analytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle().apply {
                val settings = SettingsController.with(activity)

                val firstTime = settings.firstTime()
                // A stored first time of 0 is logged as 0; otherwise the millisecond gap is
                // divided by 1000 and truncated, e.g. 2,500 ms gives 2.
                val secondsFromInstall =
                    if (firstTime != 0L) ((System.currentTimeMillis() - firstTime) / 1000) else firstTime
                this.putLong("seconds_from_install", secondsFromInstall)
                this.putLong("pdf_count", settings.pdfCounter())
            }
            analytics.logEvent("show__PDF_share_screen", bundle)
        }

        activity.startActivity(activity.makeIntent(file))

    }

    private fun Activity.makeIntent(file: OutputFile) = Intent(Intent.ACTION_SEND).apply {
        type = file.mimeType
        // Assigning flags replaces any already set; the read grant lets the receiving app open the
        // content URI.
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        putExtra(
            Intent.EXTRA_STREAM,
            file.outUri(this@makeIntent, authority = getAuthority())
        )
        // Non-pro builds add a link text alongside the attachment.
        if (!ConfigController.instance(this@makeIntent).proVersion())
            putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_link))

    }.let {
        Intent.createChooser(it, getString(R.string.share_file))
    }

    fun Activity.getAuthority(): String {
        // For package "a.b" this gives "a.b.file.provider"; FileProvider.getUriForFile only
        // succeeds when this matches an authority declared for a provider.
        return "${packageName}${AUTHORITY}"
    }

    fun openDocument(uri: Uri, activity: Activity) {
        // uri.scheme!! throws on a URI without a scheme; any scheme containing "file" goes through
        // FileProvider, others such as content URIs pass unchanged.
        val outUri =
            if (uri.scheme!!.contains("file")) FileProvider.getUriForFile(
                activity,
                activity.getAuthority(),
                uri.toFile()
            )
            else uri

        activity.startActivity(activity.makeOpenIntent(outUri))
    }

    private fun Activity.makeOpenIntent(uri: Uri): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // The type comes from the processor, not from the URI, so every document opened here
            // gets the processor's MIME type.
            setDataAndType(
                uri,
                DocumentProcessor.instance(this@makeOpenIntent).mimeType()
            )
        }
    }
}
