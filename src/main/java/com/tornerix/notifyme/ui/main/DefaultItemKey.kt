/*
 * Key function that returns null for every item, whatever is passed.
 */
package com.tornerix.notifyme.ui.main

object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
