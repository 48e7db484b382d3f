/*
 * Works as a two-argument function object chosen by `mode`. Mode 0 takes a permission requester
 * and a flag. When the flag is true, it shows a dialog about the denied permission, with buttons
 * to open the app's system settings or cancel. Any other mode searches a character sequence, from
 * a start index, for the first character contained in the `CharArray` payload. It returns that
 * position with length 1, or null.
 */
package app.settings.handlers

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.veltedor.cameraui.R
import com.zipoapps.permissions.PermissionRequester

class DialogResultHandler(private val payload: Any?, private val mode: Int) : (Any?, Any?) -> Any? {
    override fun invoke(o: Any?, o1: Any?): Any? {
        when (this.mode) {
            0 -> {
                val context = this.payload as Context
                val requester = o as PermissionRequester
                // When the flag is false no dialog is built, and the branch still returns `Unit`.
                val booleanValue = o1 as Boolean
                if (booleanValue) {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.settings_permission_title)
                    builder.setMessage(R.string.settings_permission_denied_message)
                    // The positive button opens this app's page in the system settings, where the
                    // permission can still be granted.
                    builder.setPositiveButton(R.string.settings_permission_ok) { _, _ ->
                        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null)))
                    }
                    // Cancel only dismisses the dialog; the permission stays denied.
                    val negativeListener = DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() }
                    builder.setNegativeButton(R.string.settings_permission_cancel, negativeListener)
                    // The payload context must be able to host a dialog; `FolderAccessHandler`
                    // passes the settings activity here.
                    builder.create().show()
                }
                return Unit
            }

            else -> {
                val chars = this.payload as CharArray
                val sequence = o as CharSequence
                val startIndex = o1 as Int
                // The match is case-sensitive. Example: chars `['/', '.']` in "a.b/c" from start 2
                // finds '/' at 3, giving `Pair(3, 1)`. With no match, or a start past the end, the
                // result is -1 and the branch returns null.
                val i = sequence.indexOfAny(chars, startIndex, false)
                return if (i < 0) null else Pair(i, 1)
            }
        }
    }
}
