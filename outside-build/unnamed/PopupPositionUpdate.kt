/*
 * Computes a popup position when invoked, reading the current provider and parent layout direction
 * from the layout info and storing calculatePosition's result in the shared LongRef.
 */
package unnamed

import kotlin.jvm.internal.Lambda

class PopupPositionUpdate(
    @JvmField val result: kotlin.jvm.internal.Ref.LongRef,
    @JvmField val positionSource: PopupLayoutInfo,
    @JvmField val anchor: AnchorBounds,
    @JvmField val anchorSize: Long,
    @JvmField val windowSize: Long
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        val positionProvider = positionSource.positionProvider
        val parentLayoutDirection = positionSource.parentLayoutDirection
        result.element = positionProvider.calculatePosition(anchor, anchorSize, parentLayoutDirection, windowSize)
    }

}
