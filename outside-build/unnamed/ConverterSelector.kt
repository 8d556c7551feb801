/*
 * Implements many small one-argument conversions behind one function type, picking the branch by
 * the mode byte fixed at construction. Most modes come in pairs that turn a packed or value type
 * into a one-, two- or four-component vector and back; others return a view's parent or an owner
 * stored in its tags, name a class or a work kind, or only cast and return Unit. The companion
 * holds one shared instance for each mode from 0 to 28; any other mode, such as the 29 set by the
 * secondary constructor, lands in the final Boolean branch.
 */
package unnamed

import android.view.View
import kotlin.jvm.internal.Lambda
import pro.mosquit.app.R

/**
 * The arity goes to Lambda and the mode selects the branch in invoke; mode is a val, so an
 * instance never switches branches.
 */
class ConverterSelector(arity: Int, @JvmField val mode: Byte) : Lambda<Any?>(arity), (Any?) -> Any? {

    // Selects the fallback branch, which evaluates a Boolean check
    constructor(tag: SelectorTag) : this(1, 29)

    /**
     * One instance per mode 0 through 28, each built with arity 1.
     */
    companion object {
        @JvmField
        val ignoreList = ConverterSelector(1, 0)
        @JvmField
        val ignoreIntBox = ConverterSelector(1, 1)
        @JvmField
        val invokeAction = ConverterSelector(1, 2)
        @JvmField
        val packedOffsetToVector = ConverterSelector(1, 3)
        @JvmField
        val vectorToPackedOffset = ConverterSelector(1, 4)
        @JvmField
        val dpToVector = ConverterSelector(1, 5)
        @JvmField
        val vectorToDp = ConverterSelector(1, 6)
        @JvmField
        val floatToVector = ConverterSelector(1, 7)
        @JvmField
        val vectorToFloat = ConverterSelector(1, 8)
        @JvmField
        val intOffsetToVector = ConverterSelector(1, 9)
        @JvmField
        val vectorToIntOffset = ConverterSelector(1, 10)
        @JvmField
        val intSizeToVector = ConverterSelector(1, 11)
        @JvmField
        val vectorToIntSize = ConverterSelector(1, 12)
        @JvmField
        val intToVector = ConverterSelector(1, 13)
        @JvmField
        val vectorToInt = ConverterSelector(1, 14)
        @JvmField
        val dpSizeToVector = ConverterSelector(1, 15)
        @JvmField
        val vectorToDpSize = ConverterSelector(1, 16)
        @JvmField
        val rectToVector = ConverterSelector(1, 17)
        @JvmField
        val vectorToRect = ConverterSelector(1, 18)
        @JvmField
        val floatPairToVector = ConverterSelector(1, 19)
        @JvmField
        val vectorToFloatPair = ConverterSelector(1, 20)
        @JvmField
        val parentViewForLifecycle = ConverterSelector(1, 21)
        @JvmField
        val lifecycleOwnerTag = ConverterSelector(1, 22)
        @JvmField
        val parentViewForSavedState = ConverterSelector(1, 23)
        @JvmField
        val savedStateRegistryOwnerTag = ConverterSelector(1, 24)
        @JvmField
        val parentViewForViewModelStore = ConverterSelector(1, 25)
        @JvmField
        val viewModelStoreOwnerTag = ConverterSelector(1, 26)
        @JvmField
        val simpleClassName = ConverterSelector(1, 27)
        @JvmField
        val workTypeName = ConverterSelector(1, 28)
    }

    override fun invoke(input: Any?): Any? {
        return when (mode) {
            // Modes 0 and 1 only cast the input, throwing on a mismatched type, and always return
            // Unit; mode 0's nullable cast also accepts null.
            0.toByte() -> {
                val list = input as List<*>?
                Unit
            }

            1.toByte() -> {
                val raw = (input as IntBox).raw
                Unit
            }

            // Runs the given function, discards its result and returns Unit.
            2.toByte() -> {
                (input as Function0<*>).invoke()
                Unit
            }

            // The high 32 bits hold the first float's raw bits and the low 32 bits the second;
            // packed 0x3F800000_40000000 yields 1.0f and 2.0f, and each then passes through
            // androidx.compose.ui.unit.a.a.
            3.toByte() -> {
                val packed = (input as PackedOffset).packedValue
                Vector2D(
                    androidx.compose.ui.unit.a.a(Float.fromBits((packed shr 32).toInt())),
                    androidx.compose.ui.unit.a.a(Float.fromBits((packed and 0xFFFFFFFFL).toInt()))
                )
            }

            // Inverse of mode 3: both components pass through the same function, then x's bits
            // fill the high word and y's the low word; masking y stops its sign extension from
            // overwriting x.
            4.toByte() -> {
                val vector = input as Vector2D
                val x = androidx.compose.ui.unit.a.a(vector.v1)
                val y = androidx.compose.ui.unit.a.a(vector.v2)
                PackedOffset(
                    (x.toRawBits().toLong() shl 32)
                            or (y.toRawBits().toLong() and 0xFFFFFFFFL)
                )
            }

            // Copies field e into a one-component vector; mode 6 builds the value back from the
            // vector after passing it through androidx.compose.ui.unit.a.a.
            5.toByte() -> {
                val dp = input as androidx.compose.ui.unit.a
                Vector1D(dp.e)
            }

            6.toByte() -> {
                val value = androidx.compose.ui.unit.a.a((input as Vector1D).value)
                androidx.compose.ui.unit.a(value)
            }

            // Widens any Number to Float and keeps fractions; mode 8 returns the stored float as
            // it is.
            7.toByte() -> {
                val number = input as Number
                Vector1D(
                    number.toFloat()
                )
            }

            8.toByte() -> {
                val vector = input as Vector1D
                vector.value
            }

            // Same split as mode 3 but read as signed ints: packed 0x00000003_FFFFFFFF gives (3f,
            // -1f), because toInt on the masked low word restores its sign.
            9.toByte() -> {
                val packed = (input as PackedIntOffset).packedValue
                Vector2D(
                    (packed shr 32).toInt().toFloat(),
                    (packed and 0xFFFFFFFFL).toInt().toFloat()
                )
            }

            // Each component goes through Math.round, which rounds halves up: (2.5, -2.5) becomes
            // (3, -2) before IntOffsetPacking packs it.
            10.toByte() -> {
                val vector = input as Vector2D
                PackedIntOffset(
                    IntOffsetPacking.pack(Math.round(vector.v1), Math.round(vector.v2))
                )
            }

            11.toByte() -> {
                val packed = (input as PackedIntSize).packedValue
                Vector2D(
                    (packed shr 32).toInt().toFloat(),
                    (packed and 0xFFFFFFFFL).toInt().toFloat()
                )
            }

            // Like mode 10, but a negative rounded result is clamped to 0, so width and height are
            // never negative: (-0.6, 4.4) rounds to (-1, 4) and is packed as (0, 4).
            12.toByte() -> {
                val vector = input as Vector2D
                val roundedWidth = Math.round(vector.v1)
                val width = if (roundedWidth < 0) 0 else roundedWidth
                val roundedHeight = Math.round(vector.v2)
                PackedIntSize(
                    IntSizePacking.pack(width, if (roundedHeight >= 0) roundedHeight else 0)
                )
            }

            // Truncates toward zero before widening, so 2.7 becomes 2f and -2.7 becomes -2f; mode
            // 14 goes back with the same truncation, 2.9f to 2.
            13.toByte() -> {
                val number = input as Number
                Vector1D(number.toInt().toFloat())
            }

            14.toByte() -> {
                val vector = input as Vector1D
                vector.value.toInt()
            }

            // Width and height come out of the packed value through PackedDpSize's helpers; mode
            // 16 packs the two components back with DpSizePacking.
            15.toByte() -> {
                val packed = (input as PackedDpSize).packedValue
                val width = PackedDpSize.width(packed)
                val height = PackedDpSize.height(packed)
                Vector2D(
                    width,
                    height
                )
            }

            16.toByte() -> {
                val vector = input as Vector2D
                PackedDpSize(
                    DpSizePacking.pack(vector.v1, vector.v2)
                )
            }

            // The rectangle maps to (left, top, right, bottom) in that order, and mode 18 reads
            // the components back in the same order.
            17.toByte() -> {
                val bounds = input as Rect
                Vector4D(
                    bounds.left,
                    bounds.top,
                    bounds.right,
                    bounds.bottom
                )
            }

            18.toByte() -> {
                val vector = input as Vector4D
                Rect(
                    vector.v1,
                    vector.v2,
                    vector.v3,
                    vector.v4
                )
            }

            19.toByte() -> {
                val packed = (input as PackedFloatPair).packedValue
                val x = PackedFloatPair.unpackX(packed)
                val y = PackedFloatPair.unpackY(packed)
                Vector2D(
                    x,
                    y
                )
            }

            20.toByte() -> {
                val vector = input as Vector2D
                PackedFloatPair(
                    Packing.pack(vector.v1, vector.v2)
                )
            }

            // Modes 21, 23 and 25 return the parent only when it is itself a View, and null
            // otherwise.
            21.toByte() -> {
                val view = input as View
                view.parent as? View
            }

            // Modes 22, 24 and 26 read the owner stored under the matching view-tree tag id,
            // returning null when the tag is missing or holds another type.
            22.toByte() -> {
                val view = input as View
                view.getTag(R.id.view_tree_lifecycle_owner) as? LifecycleOwner
            }

            23.toByte() -> {
                val view = input as View
                view.parent as? View
            }

            24.toByte() -> {
                val view = input as View
                view.getTag(R.id.view_tree_saved_state_registry_owner) as? SavedStateRegistryOwner
            }

            25.toByte() -> {
                val view = input as View
                view.parent as? View
            }

            26.toByte() -> {
                val view = input as View
                view.getTag(R.id.view_tree_view_model_store_owner) as? ViewModelStoreOwner
            }

            // Takes the simple name of the runtime class, so a subclass reports its own name
            // rather than NamedItem.
            27.toByte() -> (input as NamedItem).javaClass.simpleName

            // Any work spec that is not periodic is labelled OneTime.
            28.toByte() -> {
                val workSpec = input as WorkSpec
                if (workSpec.isPeriodic()) "Periodic" else "OneTime"
            }

            else -> {
                // Reached for mode 29 and every other mode not listed above; a null result from
                // the check counts as true.
                BooleanChecks.check(input as CheckedItem) ?: true
            }
        }
    }
}
