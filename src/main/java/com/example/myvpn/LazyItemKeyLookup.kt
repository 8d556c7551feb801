package com.example.myvpn

class LazyItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Maps a list index to its item's key; indices outside the list throw.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
