/*
 * Shows or hides a view as VISIBLE or GONE, setting visibility only when it actually changes.
 */
package app.ui

import android.view.View

fun View.setVisibleOrGone(visible: Boolean) {
    if (visible) {
        if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
        }
    } else if (visibility != View.GONE) {
        visibility = View.GONE
    }
}
