package com.pelrora.uniclip

/** Maps a lazy list index to the content type of the item at that index. */
class ItemsContentTypeIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be within items; items with equal types can reuse compositions.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
