/*
 * Runs one of three deferred actions chosen by mode, casting its four untyped slots to what that
 * action needs: mode 0 updates a popup host's properties, mode 1 retargets an animation holder,
 * and any other mode builds a work request and runs it.
 */
package unnamed

import kotlin.jvm.internal.Lambda

class CompositeAction(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?, @JvmField val mode: Byte ) :
    Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when(mode) {
            0.toByte() -> {
                (first as PopupLayoutHost).updateProperties(
                    second as () -> Unit,
                    third as androidx.compose.ui.window.b,
                    fourth as LayoutDirection
                )
            }

            1.toByte() -> {
                val target = third as Number
                val initial = first as Number
                val holder = second as AnimationHolder
                // Nothing changes when both endpoints equal the stored ones, so the running
                // animation keeps going untouched.
                if (initial != holder.initialValue || target != holder.targetValue) {
                    val spec = fourth as AnimationSpec
                    holder.initialValue = initial
                    holder.targetValue = target
                    holder.animation = AnimateTo(
                        spec,
                        holder.typeConverter,
                        initial,
                        target,
                        null
                    )
                    // After the new animation is set, the transition is flagged for refresh and
                    // the holder is marked unfinished so it starts on the next frame.
                    holder.transition.refreshNeeded.setValue(true)
                    holder.isFinished = false
                    holder.startOnNextFrame = true
                }
            }

            else -> {
                val list = listOf(first as androidx.work.g)
                val request = WorkRequestSpec(second as DelayedWork, third as String, 2, list, 0)
                Executor(request, fourth as OperationTracker).run()
            }
        }
    }
}
