package com.bravotix.keypad

/** items 區塊的 contentType：一律為 null。 */
class KeypadScreenKeypadScreenInvokeInlinedItemsIndexedDefaultClosure7x1x1x4x1x2(
    private val items: List<UiEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val unused = items[index]
        return null
    }
}
