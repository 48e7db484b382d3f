/*
 * Three constructors reuse the same three untyped slots for different roles. As a `Flow`,
 * `collect` treats `source` and `target` as flows and `callback` as a suspend combiner, as the
 * first constructor supplies them. Built from the settings activity, the class instead drives
 * folder selection. `requestFolderPermission` either opens the document-tree picker at once or
 * wires the requester's callbacks so that a later grant does so. `launchDocumentTree` stores
 * `onResult` in `callback` and launches `target`, which must already hold an activity-result
 * launcher; while `target` is null nothing is launched.
 */
package app.settings.handlers

import android.Manifest
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import com.veltedor.cameraui.SettingsActivity
import com.zipoapps.permissions.PermissionRequester
import helpers.PermissionHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import premium.PremiumManager

class FolderAccessHandler : Flow<Any?> {
    constructor(source: Any?, target: Any?, callback: Any?) {
        this.source = source
        this.target = target
        this.callback = callback
    }

    constructor(activity: SettingsActivity) {
        this.source = activity
        // `callback` starts as `DefaultCallback(0)` and is overwritten each time
        // `launchDocumentTree` runs.
        this.callback = DefaultCallback(0)
    }

    constructor(
        rootView: ConstraintLayout,
        adContainerBanner: FrameLayout,
        adContainerBannerAnchored: FrameLayout,
        scrollView: ScrollView
    ) {
        this.source = adContainerBanner
        this.target = adContainerBannerAnchored
        this.callback = scrollView
    }

    val source: Any?
    var target: Any? = null
    var callback: Any?

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // These casts throw unless the slots hold two flows and a suspend function. `combine`
        // emits only after both flows have emitted once, then again on each new value from either.
        val first = this.source as Flow<Any?>
        val second = this.target as Flow<Any?>
        val transform = this.callback as suspend (Any?, Any?) -> Any?
        combine(first, second, transform).collect(collector)
    }

    fun requestFolderPermission(permissionRequester: PermissionRequester, onResult: Function1<*, *>) {
        val activity = this.source as SettingsActivity
        // If write-storage permission is already held, the requester is never touched and the
        // picker opens directly.
        if (PermissionHelper.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            launchDocumentTree(onResult)
            return
        }
        // All four requester callbacks are set before `request()`. On grant, `CallbackDispatcher`
        // mode 0 runs `PermissionGrantedAction`. On denial, `FunctionAdapter` mode 0 runs
        // `PermissionDeniedAction`. On rationale, `MultiActionHandler` mode 0 shows a dialog whose
        // OK re-requests. On permanent denial, `DialogResultHandler` mode 0 offers the settings
        // screen.
        val grantedAction = PermissionGrantedAction(this, onResult)
        val deniedAction = PermissionDeniedAction(onResult, 0)
        permissionRequester.onGranted = CallbackDispatcher(grantedAction, 0)
        val deniedHandler = FunctionAdapter(deniedAction, 0)
        permissionRequester.onDenied = deniedHandler
        val rationaleHandler = MultiActionHandler(0, activity, permissionRequester)
        permissionRequester.onRationale = rationaleHandler
        val settingsDialogHandler = DialogResultHandler(activity, 0)
        permissionRequester.onPermanentlyDenied = settingsDialogHandler
        permissionRequester.request()
    }

    fun launchDocumentTree(onResult: Function1<*, *>) {
        // `onResult` replaces whatever `callback` held, including a combiner set by the first
        // constructor.
        this.callback = onResult
        // This call happens even when no launcher is set and nothing opens.
        PremiumManager.getInstance().ignoreNextAppStart()
        @Suppress("UNCHECKED_CAST")
        val launcher = this.target as ActivityResultLauncher<Intent>?
        if (launcher != null) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            intent.setFlags(195)
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
            launcher.launch(intent)
        }
    }
}
