/*
 * Maps a list index to its item's content type, using the same list.
 */
package com.example.myvpn

class AppItemContentTypeLookup(
    private val contentType: (AppItem) -> Any?,
    private val items: List<AppItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
