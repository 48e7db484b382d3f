/*
 * Fills the same (Any?) -> Any? slot that ResultCallback fills.
 */
package app.settings.handlers

/**
 * The result callback a FolderAccessHandler holds before any folder was asked for: no request is
 * pending, so a result that arrives then is dropped.
 */
class DefaultCallback(private val mode: Int) : (Any?) -> Any? {
    /**
     * Returns Unit for any input, null included.
     */
    override fun invoke(o: Any?): Any? = Unit
}
