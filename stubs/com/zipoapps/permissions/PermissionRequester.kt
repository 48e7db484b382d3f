// Stand-in for the zipoapps premium helper's PermissionRequester (not served by Maven Central): asks
// for one runtime permission for real, through the activity result API
// (ActivityResultContracts.RequestPermission on the activity's ActivityResultRegistry). It may be
// created at any point of the activity's life (a fragment's onCreateView too): it registers under a
// key made of the permission, so a requester made again for the same permission (e.g. after the
// activity is recreated) receives the pending result, and it unregisters when the activity is
// destroyed. The callbacks take the requester (and may return anything, so (Any?) -> Any? adapters
// fit as well as lambdas):
//  - onGranted: the permission is held (at once when it already was);
//  - onRationale: request() found that the app should explain first; the rationale UI calls
//    request() again, which then goes straight to the system (without onRationale, it always does);
//  - onDenied: the user refused and may be asked again;
//  - onPermanentlyDenied: refused for good, with true when the system no longer even asks (denied for
//    good earlier: a hint to offer the app's settings screen) and false when the user just chose so;
//    without it, onDenied is called.
package com.zipoapps.permissions

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class PermissionRequester(private val activity: ComponentActivity, val permission: String) {
    var onGranted: ((PermissionRequester) -> Any?)? = null
    var onDenied: ((PermissionRequester) -> Any?)? = null
    var onRationale: ((PermissionRequester) -> Any?)? = null
    var onPermanentlyDenied: ((PermissionRequester, Boolean) -> Any?)? = null

    private var rationaleShown = false
    private var rationaleBeforeRequest = false
    private val launcher: ActivityResultLauncher<String> = activity.activityResultRegistry
        .register("com.zipoapps.permissions.PermissionRequester:$permission", ActivityResultContracts.RequestPermission()) {
            onResult(it)
        }

    init {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) launcher.unregister()
        })
    }

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    fun request() {
        val rationale = onRationale
        when {
            hasPermission() -> onGranted?.invoke(this)
            rationale != null && !rationaleShown && shouldShowRationale() -> {
                rationaleShown = true
                rationale(this)
            }
            else -> {
                rationaleBeforeRequest = shouldShowRationale()
                launcher.launch(permission)
            }
        }
    }

    private fun shouldShowRationale() = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    private fun onResult(granted: Boolean) {
        rationaleShown = false
        val permanentlyDenied = onPermanentlyDenied
        when {
            granted -> onGranted?.invoke(this)
            shouldShowRationale() || permanentlyDenied == null -> onDenied?.invoke(this)
            else -> permanentlyDenied(this, !rationaleBeforeRequest)
        }
    }
}
