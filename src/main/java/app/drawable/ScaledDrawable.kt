/*
 * Wraps another drawable and draws it scaled by a single factor on both axes. It forwards alpha,
 * color filter, opacity and animation control to that drawable. Intrinsic sizes are the wrapped
 * sizes times the factor, rounded; for example, 24 px at 1.5 gives 36.
 */
package app.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

class ScaledDrawable(
    val drawable: Drawable,
    val scaleX: Float,
) : Drawable(), Animatable {

    /**
     * The vertical scale always equals the horizontal one, so scaling is uniform.
     */
    val scaleY = scaleX

    override fun draw(canvas: Canvas) {
        // Create a snapshot of the canvas
        val checkpoint = canvas.save()
        // Restoring in finally undoes the scale even if the wrapped draw throws, so later drawing
        // on the shared canvas is not scaled.
        try {
            canvas.scale(scaleX, scaleY)
            drawable.draw(canvas)
        } finally {
            canvas.restoreToCount(checkpoint)
        }
    }

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return drawable.opacity
    }

    override fun getIntrinsicHeight(): Int {
        // -1 means there is no intrinsic height, so it passes through unscaled instead of
        // becoming, say, -2 at scale 2.
        return if (drawable.intrinsicHeight == -1) {
            -1
        } else {
            (drawable.intrinsicHeight * scaleY).roundToInt()
        }
    }

    override fun getIntrinsicWidth(): Int {
        return if (drawable.intrinsicWidth == -1) {
            -1
        } else {
            (drawable.intrinsicWidth * scaleX).roundToInt()
        }
    }

    override fun start() {
        // Animation calls are forwarded only to an animatable drawable; otherwise start and stop
        // do nothing and isRunning returns false.
        if (drawable is Animatable) {
            drawable.start()
        }
    }

    override fun stop() {
        if (drawable is Animatable) {
            drawable.stop()
        }
    }

    override fun isRunning(): Boolean {
        return drawable is Animatable && drawable.isRunning
    }
}
