package com.ralrivo.app.ui

// Maps a list index to the key computed from that index and its item.
class IndexedItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index lies outside items.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
