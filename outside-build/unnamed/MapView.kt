/*
 * Shows a backing map as a read-only collection of either its entries (mode 0) or its keys (any
 * other mode), with the map's size as its own. Iteration starts from the map's entry heads with
 * eight fresh cursors whose kind is set by the same mode.
 */
package unnamed

class MapView(@JvmField val map: BackingMap, @JvmField val mode: Byte) : AbstractCollectionView<Any?>() {

    override val size: Int
        get() = map.size

    override fun contains(element: Any?): Boolean {
        return when (mode) {
            0.toByte() -> {
                if (element !is Map.Entry<*, *>) return false

                val expected = element as Map.Entry<Any?, Any?>
                val currentValue = map.get(expected.key)
                // A null lookup is ambiguous, so it matches only when the entry's value is also
                // null and the key is really present; an entry (k, null) with k absent gives
                // false.
                if (currentValue == null) {
                    return expected.value == null && map.containsKey(expected.key)
                }
                return currentValue == expected.value
            }

            else -> map.containsKey(element)
        }

    }


    override fun iterator(): Iterator<Any?> {
        when (mode) {
            0.toByte() -> {
                val heads = map.entryHead
                val cursor = arrayOfNulls<EntryCursor>(8)
                var i = 0
                do {
                    cursor[i] = EntryCursorImpl(0)
                    ++i
                } while (i < 8)

                return MapIterator(heads, cursor)
            }

            else -> {
                val heads = map.entryHead
                val cursor = arrayOfNulls<EntryCursor>(8)
                var i = 0
                do {
                    cursor[i] = EntryCursorImpl(1)
                    ++i
                } while (i < 8)

                return MapIterator(heads, cursor)
            }
        }

    }
}
