// Stand-in for fotoapparat 2.x (not served by Maven Central): the view that shows the camera
// preview, usable in XML layouts; the stand-in device reads its size as the preview resolution.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Shows no preview of its own, unlike fotoapparat's CameraView.
 */
class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
