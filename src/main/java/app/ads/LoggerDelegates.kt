/*
 * Creating an instance builds a read-only state flow holding null and discards it.
 */
package app.ads

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class LoggerDelegates {
    init {
        MutableStateFlow<Any?>(null).asStateFlow()
    }
}
