/*
 * A zero-argument action that carries a callback and a mode, and acts by mode when invoked.
 */
package app.settings.handlers

/**
 * Mode 0 runs when the storage permission was refused: no folder comes, so onResult receives null.
 */
class PermissionDeniedAction(private val onResult: Function1<*, *>, private val mode: Int) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Any other mode does nothing and still returns Unit.
        when (this.mode) {
            // onResult must accept a null argument, as ResultCallback's mode 0 does.
            0 -> (onResult as (Any?) -> Any?).invoke(null)
        }
        return Unit
    }
}
