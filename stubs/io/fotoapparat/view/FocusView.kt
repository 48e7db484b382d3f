// Stand-in for fotoapparat 2.x (not served by Maven Central): the view over the preview that takes
// tap-to-focus, usable in XML layouts. A tap calls the focal point listener with the tap point in
// the view's coordinates. The listener may return anything (callers pass lambdas and (Any?) -> Any?
// adapters); the result is ignored.
package io.fotoapparat.view

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class FocusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var focalPointListener: ((PointF) -> Any?)? = null

    fun setFocalPointListener(listener: (PointF) -> Any?) {
        focalPointListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = focalPointListener ?: return super.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            performClick()
            // Draws no focus marker at the tap, unlike fotoapparat's FocusView, which shows one
            // there.
            listener(PointF(event.x, event.y))
        }
        return true
    }
}
