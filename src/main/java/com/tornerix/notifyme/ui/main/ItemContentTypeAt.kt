/*
 * Maps an index to a content type by applying contentType to items[index].
 */
package com.tornerix.notifyme.ui.main

class ItemContentTypeAt<T>(
    private val contentType: (T?) -> Any?,
    private val items: List<T?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
