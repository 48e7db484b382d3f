/*
 * Builds the exit dialog inside the activity's content view and fills its exit ad container with a
 * native ad view. The dialog layouts are inflated only once. A later call returns early if the
 * container already holds a view. The chosen view is stored in exitAds.currentExitView, centered
 * when it has FrameLayout params, and the container's minimum height is matched to its height.
 */
package ads.exit

import E0.t_2

import ads.exit.ExitAds.ExitViewContainer

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.view.ViewCompat

import com.veltedor.cameraui.R

suspend fun loadExitAdCoroutine(
    exitAds: ExitAds,
    activity: Activity,
    isNativeAllowed: Boolean
) {
    val container = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // First call only: the bottom dialog layout is added before the exit dialog, so the exit
    // dialog sits above it in drawing order. An insets listener built by t_2 is also attached.
    if (container.findViewById<View>(R.id.dialog_exit_layout) == null) {
        val dialogView: View = LayoutInflater.from(activity).inflate(R.layout.dialog_exit, container, false)
        container.addView(LayoutInflater.from(activity).inflate(R.layout.fragment_bottom_dialog, container, false))
        container.addView(dialogView)
        ViewCompat.setOnApplyWindowInsetsListener(dialogView, t_2(dialogView))
    } else if (container.findViewById<ViewGroup>(R.id.exit_ad_container)!!.childCount != 0) {
        // The container already holds an ad view, so no new ad is fetched.
        return
    }

    val exitContainer = activity.findViewById<ViewGroup>(R.id.exit_ad_container)
    val nativeView = exitAds.getNativeAdView(activity, exitContainer!!, isNativeAllowed)
    var finalDisplayView: ExitViewContainer? = null
    if (nativeView != null && nativeView.exitView != null)
    {
        finalDisplayView = nativeView
    }
    // Overwritten on every run that gets past the early return, so a failed fetch resets it to
    // null.
    exitAds.currentExitView = finalDisplayView

    val exitAdLayoutParam = activity.findViewById<ViewGroup>(R.id.exit_ad_container)
    finalDisplayView?.exitView?.let { nonNullView ->
        // The ad view is expected to sit inside a FrameLayout
        val layoutParams = nonNullView.layoutParams as FrameLayout.LayoutParams?

        if (layoutParams != null) {
            // Set the gravity to center
            layoutParams.gravity = Gravity.CENTER
        }
    }

    // Keeps the ad container at least as tall as the ad once the ad has been laid out
    finalDisplayView?.exitView?.apply {
        // If the view's layout is already settled, its height is usable at once. Otherwise a
        // listener waits for the next layout pass.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested)
            exitAdLayoutParam?.minimumHeight = this.height
        else
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself first, so the minimum height is set only on the
                    // first layout change.
                    removeOnLayoutChangeListener(this)
                    exitAdLayoutParam?.minimumHeight = this@apply.height
                }
            })
    }
}
