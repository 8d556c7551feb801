/*
 * Two-argument functions chosen by a mode byte, with one shared instance for each mode in the
 * companion. They merge two NamedValues, pick the first non-null argument, save a ScrollerPosition
 * as a list, or copy a View's matrix into a Matrix.
 */
package unnamed

import android.graphics.Matrix
import android.view.View
import kotlin.jvm.internal.Lambda

class ValueMergeFunction(arity: Int, val mode: Byte) : Lambda<Any?>(arity), (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (mode.toInt()) {
            0 -> {
                val first = p1 as NamedValue?
                val second = p2 as NamedValue
                // Each field falls back separately, so a first value with text but a null extra
                // keeps its text and takes the second's extra.
                val text = first?.text ?: second.text
                val extra = first?.extra ?: second.extra
                return NamedValue(text, extra)
            }
            // First non-null value
            1 -> return p1 ?: p2
            2 -> {
                val scope = p1 as SaveScope
                val position = p2 as ScrollerPosition
                // The result is a two-element list: the read offset, then true only for Vertical
                // orientation.
                return listOf(position.offset.read(), (position.orientationState.value as Orientation) == Orientation.Vertical)
            }
            else -> {
                val view = p1 as View
                (p2 as Matrix).set(view.matrix)
                return Unit
            }
        }
    }

    companion object {
        @JvmField
        val ACTION_MERGE = ValueMergeFunction(2, 0)

        @JvmField
        val FIRST_NON_NULL = ValueMergeFunction(2, 1)

        @JvmField
        val POSITION_SAVE = ValueMergeFunction(2, 2)

        @JvmField
        val VIEW_MATRIX = ValueMergeFunction(2, 3)
    }
}
