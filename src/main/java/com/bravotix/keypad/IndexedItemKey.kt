package com.bravotix.keypad

/** The key of the item at an index, from key(index, item). */
class IndexedItemKey(
    private val key: ((index: Int, item: UiEntry) -> Any),
    private val items: List<UiEntry>,
) : (Int) -> Any {
    /**
     * Keys must be unique in the list; LazyColumn throws on duplicate keys.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
