package com.pelrora.uniclip

/** Maps a lazy list index to the key of the item at that index. */
class ItemsKeyIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be within items, and lazy list keys must be unique.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
