/*
 * A zero-argument action like PermissionDeniedAction that passes onResult to the handler
 * unchanged.
 */
package app.settings.handlers

/**
 * Runs once the storage permission is held: opens the system folder picker, whose result goes to
 * onResult.
 */
class PermissionGrantedAction(
    private val handler: FolderAccessHandler,
    private val onResult: Function1<*, *>
) : () -> Any? {
    override fun invoke(): Any? {
        // The picker's result reaches onResult through handler, not through this return value,
        // which is always Unit.
        handler.launchDocumentTree(onResult)
        return Unit
    }
}
