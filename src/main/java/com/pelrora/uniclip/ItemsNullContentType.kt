/*
 * Gives lazy lists a content-type function that returns null for every item.
 */
package com.pelrora.uniclip

/** Default content type for lazy list items: none. */
object ItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
