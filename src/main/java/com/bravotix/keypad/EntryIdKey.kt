package com.bravotix.keypad

/** Uses the entry id as the key. */
internal object EntryIdKey : (Int, UiEntry) -> Any {
    /**
     * Keys rows by id rather than index, so rows keep their state when others are removed.
     */
    override fun invoke(index: Int, item: UiEntry): Any = item.id
}
