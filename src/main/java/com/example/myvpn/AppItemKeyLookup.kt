/*
 * Turns a per-item key function into an index lookup over a fixed list.
 */
package com.example.myvpn

class AppItemKeyLookup(
    private val key: (AppItem) -> Any,
    private val items: List<AppItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
