/*
 * Turns a per-item content-type function into an index lookup over items; the index must be in
 * range.
 */
package com.example.myvpn

class LazyItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
