package com.bravotix.keypad

/** The content type of the items: always null. */
class IndexedItemContentType(
    private val items: List<UiEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val unused = items[index]
        return null
    }
}
