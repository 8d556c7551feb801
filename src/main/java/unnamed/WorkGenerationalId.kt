/*
 * Pairs a work spec id with a generation number; data-class equality and hashing use both fields.
 */
package unnamed

data class WorkGenerationalId(@JvmField val workSpecId: String, @JvmField val generation: Int)
