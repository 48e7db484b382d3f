/*
 * In mode 0 the `extra` requester is the same one `FolderAccessHandler` wired, so tapping OK
 * starts the request again and its callbacks fire anew. Mode 1 receives a `Context` argument but
 * sizes from the view's and fragment's contexts. The last mode hands all three values to the
 * fragment only through `checkIfFragmentAttached`.
 */
package app.settings.handlers

import android.Manifest
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import androidx.appcompat.app.AlertDialog
import camera.FragmentAction
import com.veltedor.cameraui.R
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ui.camera.CameraFragment
import com.zipoapps.permissions.PermissionRequester
import helpers.PermissionHelper
import io.fotoapparat.parameter.camera.CameraParameters

/**
 * Mode 0 shows a permission rationale dialog, 1 sizes the camera view, and any other value
 * forwards a camera event (the parameters the camera reports) to the fragment.
 */
class MultiActionHandler(
    private val mode: Int,
    private val payload: Any?,
    private val extra: Any?
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        when (this.mode) {
            0 -> {
                val context = this.payload as Context
                val requester = this.extra as PermissionRequester
                // The argument is only type-checked; the request is repeated on `extra`, not on
                // `o`.
                o as PermissionRequester
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.settings_permission_title)
                builder.setMessage(R.string.settings_permission_rationale)
                // There is no negative button, so leaving the dialog any other way does not repeat
                // the request.
                builder.setPositiveButton(R.string.settings_permission_ok) { _, _ -> requester.request() }
                builder.create().show()
                return Unit
            }

            1 -> {
                val view = this.payload as View
                val fragment = this.extra as CameraFragment
                o as Context
                // The view is made visible before any size is applied.
                if (view.visibility != View.VISIBLE) {
                    view.visibility = View.VISIBLE
                }
                val context = view.context
                if (PermissionHelper.hasPermission(
                        context,
                        Manifest.permission.CAMERA
                    )
                ) {
                    val fragmentContext = fragment.requireContext()
                    // With camera permission, only a saved size is applied; -1 means none is
                    // saved, and then the current size is kept. A saved 1500 gives
                    // `applyCameraSize(1500)`.
                    val i = SettingsController.with(fragmentContext).savedCameraSize()
                    if (i != -1) {
                        fragment.applyCameraSize(i)
                    }
                } else {
                    val fragmentContext = fragment.requireContext()
                    val i = SettingsController.with(fragmentContext).savedCameraSize()
                    // Without camera permission a size is always applied. `toInt()` truncates, so
                    // a landscape width of 2340 gives 1579.5 and then 1579.
                    val displayMetrics: DisplayMetrics = view.context.resources.displayMetrics
                    // The long side of the screen: width in landscape and height in portrait. With
                    // height 2400 and no saved size, the result is (2400 * 2.7 / 4) = 1620.
                    val size = if (!fragment.isPortraitOrientation()) displayMetrics.widthPixels else displayMetrics.heightPixels
                    // Without a saved size, use 2.7/4 of the relevant screen dimension
                    fragment.applyCameraSize(
                        if (i == -1) (size * 2.7 / 4).toInt() else i
                    )
                }
                return Unit
            }

            else -> {
                val fragment = this.payload as CameraFragment
                val callback = this.extra as (Int) -> Unit
                // A null event is dropped, and `Unit` is still returned.
                val event = o as CameraParameters?
                if (event != null) {
                    fragment.checkIfFragmentAttached(
                        FragmentAction(
                            fragment,
                            event,
                            callback
                        )
                    )
                }
                return Unit
            }
        }
    }
}
