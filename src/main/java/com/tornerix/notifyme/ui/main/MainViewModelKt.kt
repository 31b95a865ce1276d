package com.tornerix.notifyme.ui.main

/**
 * Same 40 as MainUiState's default historyRequestedLimit; change both together.
 */
private const val INITIAL_HISTORY_SYNC_LIMIT = 40

private const val HISTORY_SYNC_PAGE_SIZE = 40
