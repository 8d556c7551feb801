/*
 * Runs one of several scroll or fling actions chosen by the mode byte, using offset as the packed
 * velocity or scroll amount. Modes 0 to 3 reach the logic through a ScrollOwner, and any other
 * mode flings through a FlingOwner with the default spec. Only mode 3 returns a computed result,
 * and it also replaces the stored offset with its argument.
 */
package unnamed

import androidx.compose.foundation.gestures.b

class ScrollAnimationCoroutine(
    val owner: Any,
    var offset: Long,
    val mode: Byte
) {
    /**
     * Mode 3 with a zero offset, since that mode takes its offset from the argument passed to
     * invoke.
     */
    constructor(owner: ScrollOwner) : this(owner, 0L, 3)

    suspend operator fun invoke(arg: Any?): Any? {
        when (mode.toInt()) {
            0 -> {
                val logic = (owner as ScrollOwner).logic
                // Mask the velocity by the scroll orientation
                val velocity = if (logic.orientation == Orientation.Horizontal) {
                    Velocities.copy(offset, 0f, 0f, 1)
                } else {
                    Velocities.copy(offset, 0f, 0f, 2)
                }
                // The same block performs the fling on both paths, either wrapped by the effect or
                // called directly.
                val flingBlock = ScrollLambda(logic, null)
                val effect = logic.effect
                // The effect is skipped when it is absent or when the state can scroll in neither
                // direction.
                if (effect != null && (logic.state.canScrollForward() || logic.state.canScrollBackward())) {
                    effect.applyFling(velocity, flingBlock)
                } else {
                    flingBlock(velocity)
                }
            }
            1 -> {
                val logic = (owner as ScrollOwner).logic
                logic.scroll(NestedScrollSource.UserInput, ScrollStep(offset, null, 0))
            }
            2 -> {
                val logic = (owner as ScrollOwner).logic
                logic.scroll(NestedScrollSource.UserInput, ScrollStep(offset, null, 1))
            }
            3 -> {
                // This overwrites the stored offset, so later calls on this instance see the last
                // value passed in.
                offset = (arg as VelocityValue).packedValue
                val logic = (owner as ScrollOwner).logic
                return b.b(logic, offset)
            }
            else -> {
                val flingOwner = owner as FlingOwner
                FlingOwner.fling(flingOwner, VelocityValue(offset), SpecDefaults.DEFAULT)
            }
        }
        return Unit
    }
}
