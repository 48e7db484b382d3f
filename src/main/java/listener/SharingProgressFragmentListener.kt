/*
 * Both methods receive the tapped view. SharingCancelListener forwards them to argument-free
 * versions.
 */
package listener

import android.view.View

/**
 * Receives the taps on SharingProgressFragment's share and save buttons.
 */
interface SharingProgressFragmentListener {
    fun onShareClicked(view: View)

    fun onSaveClicked(view: View)
}
