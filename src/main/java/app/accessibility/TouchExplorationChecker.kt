/*
 * Reports whether touch exploration is on, asking the AccessibilityManager once and caching the
 * answer in a companion field shared by all instances.
 */
package app.accessibility

import android.content.Context
import android.view.accessibility.AccessibilityManager

class TouchExplorationChecker(
    private val enabled: Boolean,
) {
    fun isTouchExplorationEnabled(context: Context): Boolean {
        // A disabled checker returns false without touching the shared cache.
        if (!enabled) return false
        cachedResult?.let { return it }
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        val result = manager?.isTouchExplorationEnabled == true
        cachedResult = result
        return result
    }

    companion object {
        // Shared by all instances; looked up only once.
        private var cachedResult: Boolean? = null
    }
}
