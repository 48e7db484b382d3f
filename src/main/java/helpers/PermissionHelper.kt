/*
 * Permission helpers over ContextCompat and PermissionRequester: a synchronous check, and a
 * request that skips the requester entirely when the permission is already granted.
 */
package helpers

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.zipoapps.permissions.PermissionRequester

/**
 * The app's one runtime-permission check, and a request through the premium helper's
 * PermissionRequester.
 */
object PermissionHelper {

    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Asks for the requester's permission; onGranted runs at once when it is already held. Any
     * refusal, for good or not, runs onDenied.
     */
    fun requestPermission(
        context: Context,
        requester: PermissionRequester,
        onGranted: () -> Unit,
        onDenied: () -> Unit
    ) {
        if (hasPermission(context, requester.permission)) {
            onGranted()
            return
        }
        // These assignments replace any callbacks an earlier call set on the same requester, so
        // only the latest onGranted and onDenied run.
        requester.onGranted = { onGranted() }
        requester.onDenied = { onDenied() }
        requester.request()
    }
}
