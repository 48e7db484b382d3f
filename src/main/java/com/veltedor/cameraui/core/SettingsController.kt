/*
 * Keeps the app's local state in one private SharedPreferences file: install and session stamps, a
 * PDF counter, notification and in-app dialog flags, the chosen save folder and footer options.
 * Callers get an instance from with, which can run a block such as update on the new controller.
 * Every write goes through the edit extension, so changes are applied asynchronously. The
 * notification check compares against the session stamp, so it only makes sense after update has
 * run.
 */
package com.veltedor.cameraui.core

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.veltedor.cameraui.R
import io.github.g00fy2.versioncompare.Version

class SettingsController private constructor(val context: Context) {

    // Public: the settings screen and its handlers read and write keys of their own here.
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    fun firstVersion(): String? = prefs.getString(KEY_FIRST_VERSION, null)
    fun firstTime(): Long = prefs.getLong(KEY_FIRST_TIME, 0L)

    fun currentVersion() = prefs.getString(KEY_CURRENT_VERSION, null)
    fun currentTime() = prefs.getLong(KEY_CURRENT_TIME, 0L)

    fun pdfCounter() = prefs.getLong(KEY_PDF_COUNTER, 0)
    fun pdfLastTime() = prefs.getLong(KEY_PDF_LAST_TIME, 0)

    fun dontShowNotification() = prefs.getBoolean(KEY_DONT_SHOW_NOTIFICATION, false)
    fun notificationTime() = prefs.getLong(KEY_NOTIFICATION_SHOW_TIME, 0L)

    /**
     * Stamps the first version and time only once. Later calls see a non-null first version and
     * leave both values alone.
     */
    private fun init() {
        if (firstVersion() == null) {
            prefs.edit {
                putString(KEY_FIRST_VERSION, appVersion)
                putLong(KEY_FIRST_TIME, System.currentTimeMillis())
            }
        }
    }

    private fun writeCurrentVersion() {
        prefs.edit {
            putString(KEY_CURRENT_VERSION, appVersion)
            putLong(KEY_CURRENT_TIME, System.currentTimeMillis())
        }
    }

    /**
     * Run once per session. It sets the first-install stamp if missing, then overwrites the
     * current version and time. That resets the baseline havePdfLastSession compares against.
     */
    fun update() {
        init()
        writeCurrentVersion()
    }

    fun increasePdfCounter() {
        val current = pdfCounter()
        prefs.edit {
            putLong(KEY_PDF_COUNTER, current + 1)
            putLong(KEY_PDF_LAST_TIME, System.currentTimeMillis())
        }
    }

    fun writeNotificationTime() {
        prefs.edit {
            putLong(KEY_NOTIFICATION_SHOW_TIME, System.currentTimeMillis())
        }
    }

    fun writeDontShowNotification() {
        prefs.edit {
            putBoolean(KEY_DONT_SHOW_NOTIFICATION, true)
        }
    }

    /**
     * Counts whole days since first use. If update never ran, firstTime is 0 and the count runs
     * from the epoch.
     */
    private fun daysOfUsage(): Long = (System.currentTimeMillis() - firstTime()) / DAY_IN_MILLS

    private fun daysAfterNotification(): Long = (System.currentTimeMillis() - notificationTime()) / DAY_IN_MILLS

    /**
     * True when a PDF was made after the current session began. For example, a session stamped at
     * 1000 ms and a PDF at 1500 ms gives 500 > 0.
     */
    private fun havePdfLastSession(): Boolean = pdfLastTime() - currentTime() > 0L

    /**
     * All six conditions must hold: at least a day of use, at least three PDFs, no opt-out, and
     * three days since the last notification (an unset time of 0 passes). There must also be a PDF
     * this session, and the in-app dialog must never have been shown.
     */
    fun isNeedToShowNotification(): Boolean =
            daysOfUsage() >= 1 && pdfCounter() > 2 && !dontShowNotification() && daysAfterNotification() >= 3 &&
                    havePdfLastSession() && !readInAppDialogWasAppeared()

    fun writeSelectedUri(path: String?) {
        prefs.edit {
            putString(KEY_SAVE_TO_PATH, path)
        }
    }

    /**
     * Gives null when auto-save is off or the stored tree is no longer usable. OutputFile treats a
     * null uriString as the external files directory.
     */
    fun selectedUriOrNullIfDisabled(): String? = if (autoSave()) rawSelectedUri() else null

    fun writeAutoSave(autoSave: Boolean) {
        prefs.edit {
            putBoolean(KEY_AUTO_SAVE, autoSave)
        }
    }

    fun autoSave() = prefs.getBoolean(KEY_AUTO_SAVE, false)

    /**
     * Checks the stored tree on each call: it must still exist, be a directory and be writable.
     * Otherwise this returns null, but the stored value stays in place.
     */
    fun rawSelectedUri(): String? = prefs.getString(KEY_SAVE_TO_PATH, null)?.let { uri ->
        val file = DocumentFile.fromTreeUri(context, Uri.parse(uri))
        if (file != null && file.exists() && file.isDirectory && file.canWrite()) {
            uri
        } else {
            null
        }
    }

    fun savedCameraSize(): Int = prefs.getInt(KEY_SAVED_CAMERA_SIZE, -1)

    fun saveCameraSize(size: Int) {
        prefs.edit {
            putInt(KEY_SAVED_CAMERA_SIZE, size)
        }
    }

    /**
     * A missing first version counts as not old. For example, if the resource held 1.5, a first
     * version of 1.2 gives true.
     */
    fun oldUser(): Boolean {
        val minSupportedVersion = context.getString(R.string.first_version_with_in_app)

        return firstVersion()?.let { Version(it).isLowerThan(minSupportedVersion) } ?: false
    }

    fun writeInAppDialogWasAppeared() {
        prefs.edit {
            putBoolean(KEY_IN_APP_DIALOG_WAS_APPEARED, true)
        }
    }

    fun readInAppDialogWasAppeared() = prefs.getBoolean(KEY_IN_APP_DIALOG_WAS_APPEARED, false)

    fun enableFooter() = prefs.getBoolean(KEY_ENABLE_FOOTER, true)
    fun enableCustomFooter() = prefs.getBoolean(KEY_ENABLE_CUSTOM_FOOTER, false)
    fun getCustomFooterText(): String = prefs.getString(KEY_CUSTOM_FOOTER_TEXT, null) ?: ""
    fun optimizeImageBeforeSaving() = prefs.getBoolean(KEY_OPTIMIZE_IMAGE_BEFORE_SAVING, false)

    fun writeSavedFileName(fileName: String) {
        prefs.edit {
            putString(KEY_SAVED_FILE_NAME, fileName)
        }
    }

    fun writeCustomFooterText(text: String) {
        prefs.edit {
            putString(KEY_CUSTOM_FOOTER_TEXT, text)
        }
    }

    /**
     * The stored folder path as it is, unchecked (rawSelectedUri checks the folder is still usable).
     */
    fun getSaveToPath(): String? = prefs.getString(KEY_SAVE_TO_PATH, null)

    companion object {
        private const val PREFS = "photo2pdf_prefs"
        private const val KEY_FIRST_VERSION = "key_first_version"
        private const val KEY_FIRST_TIME = "key_first_time"

        private const val KEY_CURRENT_VERSION = "key_current_version"
        private const val KEY_CURRENT_TIME = "key_current_time"

        private const val KEY_PDF_COUNTER = "key_pdf_counter"
        private const val KEY_PDF_LAST_TIME = "key_pdf_last_time"

        private const val KEY_DONT_SHOW_NOTIFICATION = "key_dont_show_notification"
        private const val KEY_NOTIFICATION_SHOW_TIME = "key_notification_show_time"

        private const val KEY_SAVE_TO_PATH = "key_save_to_path"
        private const val KEY_AUTO_SAVE = "key_auto_save"
        private const val KEY_SAVED_CAMERA_SIZE = "key_saved_camera_size"
        private const val KEY_IN_APP_DIALOG_WAS_APPEARED = "key_in_app_dialog_was_appeared"
        private const val KEY_ENABLE_FOOTER = "key_enable_footer"
        private const val KEY_ENABLE_CUSTOM_FOOTER = "key_enable_custom_footer"
        private const val KEY_CUSTOM_FOOTER_TEXT = "key_custom_footer_text"
        private const val KEY_OPTIMIZE_IMAGE_BEFORE_SAVING = "key_optimize_image_before_saving"
        private const val KEY_SAVED_FILE_NAME = "key_saved_file_name"

        // 86,400,000 ms, which fits in an Int. The day helpers divide a Long by it, so partial
        // days are dropped.
        private const val DAY_IN_MILLS = 24 * 60 * 60 * 1000

        // The constructor is private, so this is the only way to get a controller. Each call
        // builds a new one over the same preferences file.
        fun with(context: Context, func: SettingsController.() -> Unit = {}): SettingsController {
            val controller = SettingsController(context)
            controller.func()
            return controller
        }
    }
}
