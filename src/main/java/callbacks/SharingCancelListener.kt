/*
 * Turns the view-taking listener methods into argument-free ones, so implementers never deal with
 * the tapped view.
 */
package callbacks

import android.view.View
import listener.SharingProgressFragmentListener

/**
 * The host of the sharing panel: ends the panel's loading state and takes its share and save taps.
 */
interface SharingCancelListener : SharingProgressFragmentListener {
    fun cancelSharing()

    fun onShareClicked()

    fun onSaveClicked()

    /**
     * These default bodies drop the view and forward to the no-argument overloads.
     */
    override fun onShareClicked(view: View) = onShareClicked()

    override fun onSaveClicked(view: View) = onSaveClicked()
}
