package app.settings.handlers

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import androidx.appcompat.app.AlertDialog
import camera.FragmentAction
import com.veltedor.cameraui.ui.camera.CameraFragment
import com.zipoapps.permissions.PermissionRequester
import core.AppPreferences
import events.CameraEvent

/**
 * Mode 0 shows a permission rationale dialog, 1 sizes the camera view, and any other value
 * forwards a camera event to the fragment.
 */
class MultiActionHandler(
    private val mode: Int,
    private val payload: Any?,
    private val extra: Any?
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        when (this.mode) {
            0 -> {
                val context = this.payload as Context
                val requester = this.extra as PermissionRequester
                o as PermissionRequester
                val string = context.getString(2131886517)
                val string2 = context.getString(2131886600)
                val string3 = context.getString(2131886467)
                val builder = AlertDialog.Builder(context)
                val params = builder.a
                params.d = string
                params.f = string2
                // The positive button is bound to the requester held in extra, not to the one
                // passed to invoke.
                builder.b(string3, h6.b_2(requester))
                builder.a().show()
                return Unit
            }

            1 -> {
                val view = this@MultiActionHandler.payload as View
                val fragment = this@MultiActionHandler.extra as CameraFragment
                o as Context
                // The view is made visible before its size is set.
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE)
                }
                val context = view.getContext()
                if (h6.c_2.a(
                        context,
                        "android.permission.CAMERA"
                    )
                ) {
                    val fragmentContext = fragment.requireContext()
                    // -1 means no size was saved. With camera permission, only a saved size is
                    // applied; otherwise the current size is left alone.
                    val i = AppPreferences.getInstance(fragmentContext).prefs.getInt("key_saved_camera_size", -1)
                    if (i != -1) {
                        fragment.setCameraSize(i)
                    }
                } else {
                    val fragmentContext = fragment.requireContext()
                    val i = AppPreferences.getInstance(fragmentContext).prefs.getInt("key_saved_camera_size", -1)
                    val displayMetrics: DisplayMetrics = view.getContext().getResources().getDisplayMetrics()
                    // Height is used in landscape and width in portrait. With width 1080 and no
                    // saved size, the result is (1080 * 2.7 / 4) = 729.
                    val size = if (fragment.isLandscape()) displayMetrics.heightPixels else displayMetrics.widthPixels
                    // Without a saved size, use 2.7/4 of the relevant screen dimension
                    fragment.setCameraSize(
                        if (i == -1) (size * 2.7 / 4).toInt() else i
                    )
                }
                return Unit
            }

            else -> {
                val fragment = this@MultiActionHandler.payload as CameraFragment
                val callback = this@MultiActionHandler.extra as ResultCallback
                val event = o as CameraEvent<*>?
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
