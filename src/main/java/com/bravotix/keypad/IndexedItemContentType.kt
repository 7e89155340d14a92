package com.bravotix.keypad

/** The content type of the items: always null. */
object IndexedItemContentType : (Int) -> Any? {
    /**
     * Every row returns null, so all rows count as one content type for reuse.
     */
    override fun invoke(index: Int): Any? {
        return null
    }
}
