/*
 * Maps an index to a key by applying key to items[index].
 */
package com.tornerix.notifyme.ui.main

class ItemKeyAt<T>(
    private val key: (T?) -> Any?,
    private val items: List<T?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
