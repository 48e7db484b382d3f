package app.camera2

import com.veltedor.cameraui.ui.camera.CameraFragment
import com.google.android.play.core.appupdate.d_2
import app.settings.handlers.MultiActionHandler

class FragmentViewAction(private val target: Any, private val type: Int) : () -> Any {
    override fun invoke(): Any {
        // Type 0 hands the fragment's view to a handler, any other type converts the held array
        if (type == 0) {
            // Type 0 needs a CameraFragment target, or the cast throws.
            val fragment = target as CameraFragment
            // Throws if the fragment's view is not created yet.
            val view = fragment.requireView()
            fragment.addHandler(MultiActionHandler(1, view, fragment))
            return Unit
        }
        // Other types need an array target.
        return d_2.u(target as Array<Any?>)
    }
}
