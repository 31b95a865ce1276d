/*
 * Lists the eight main UI destinations; declaration order fixes each value's ordinal.
 */
package com.tornerix.notifyme.ui.main

enum class MainDestination {
    HOME,
    HISTORY,
    API_KEYS,
    API_DOCS,
    MESSAGES,
    NEW_CONVERSATION,
    MESSAGE_THREAD,
    MESSAGING_SETTINGS,
}
