package bindings

import android.view.ViewGroup

/**
 * The binding of a layout part made of one view, its root; kind tells which part it binds.
 */
class SingleViewBinding(val root: ViewGroup, val kind: Int)
