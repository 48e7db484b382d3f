/*
 * Dismisses the exit ad on click. It fades the background view out and marks the model's exit ad
 * as not visible. After a 200 ms delay it slides the panel down by the background's current
 * height. SlideOutListener receives the panel, model, activity and native flag when the slide
 * ends.
 */
package ads.exit

import android.view.View
import android.view.ViewGroup

import com.veltedor.cameraui.ui.ixreren.PdfListActivity

/**
 * Click listener for dismissing the exit ad overlay and panel.
 */
class ExitAdDismissListener(
    val bgView: ViewGroup,
    val model: ExitAds,
    val panelView: ViewGroup,
    val activity: PdfListActivity,
    val isNative: Boolean
) : View.OnClickListener {
    override fun onClick(v: View?) {
        bgView.animate()
            .alpha(0f)
            .setDuration(500)
            .setListener(FadeOutListener(bgView))
            .start()
        model.exitAdVisible = false
        panelView.animate()
            .translationY(bgView.height.toFloat())
            .setStartDelay(200)
            .setDuration(500)
            .setInterpolator(c0.b_2())
            .setListener(SlideOutListener(activity, panelView, model, isNative))
            .start()
    }
}
