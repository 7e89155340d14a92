package com.bravotix.keypad

/** 以 key(index, item) 產生 item 的 key。 */
class KeypadScreenKeypadScreenInvokeInlinedItemsIndexedDefaultClosure7x1x1x4x1x1(
    private val key: ((index: Int, item: UiEntry) -> Any),
    private val items: List<UiEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
