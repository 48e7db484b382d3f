/*
 * A top-level helper that searches the direct children in order and returns the first match.
 */
package views

import android.view.View
import android.view.ViewGroup

/**
 * Finds the view with the id among the children of rootView and their descendants, not rootView
 * itself; null when rootView is no ViewGroup or no child holds the id.
 */
fun findChildView(id: Int, rootView: View): View? {
    if (rootView !is ViewGroup) return null
    for (i in 0 until rootView.childCount) {
        // findViewById also checks the child itself, so a direct child with the id matches. A
        // match in an earlier child wins over later ones.
        val view = rootView.getChildAt(i).findViewById<View>(id)
        if (view != null) return view
    }
    return null
}
