/*
 * Wraps a context-menu status in observable state; equality, hash and text form all read the
 * current status, so two states with equal statuses compare equal.
 */
package unnamed

import androidx.compose.runtime.mutableStateOf

class ContextMenuState {
    @JvmField
    val status = mutableStateOf(ContextMenuStatuses.Inactive)

    override fun equals(other: Any?): Boolean {
        return if (other === this) {
            true
        } else if (other is ContextMenuState) {
            other.status.value == status.value
        } else {
            false
        }
    }

    /**
     * The hash follows the mutable status, so it changes whenever the status is set.
     */
    override fun hashCode(): Int {
        return status.value.hashCode()
    }

    override fun toString(): String {
        return "ContextMenuState(status=${status.value})"
    }
}
