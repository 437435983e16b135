/*
 * Adapts a key function taking index and item into one taking only the index.
 */
package com.ralrivo.app.ui

class IndexedKeyLookup(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key.invoke(index, this.items[index])
    }
}
