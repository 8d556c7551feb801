/*
 * Turns a per-item key function into an index lookup over items; the index must be in range.
 */
package com.example.myvpn

class LazyItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
