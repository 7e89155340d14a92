package com.bravotix.keypad

/** 用 entry id 當 key。 */
internal object KeypadScreenKeypadScreenClosure7x1x1x4x1x1 : (Int, UiEntry) -> Any {
    override fun invoke(index: Int, item: UiEntry): Any = item.id
}
