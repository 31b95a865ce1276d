package com.tornerix.notifyme.ui.main

suspend fun MainViewModel.renameApiKey(
    name: String,
    id: String
) {
    val trimmedName = name.trim()
    // Whitespace-only names are rejected before the repository is touched.
    if (trimmedName.isEmpty()) {
        effects.emit(MainUiEffect.Snackbar("API key name cannot be empty"))
        return
    }

    val updatedKey = settingsRepository.renameDeviceApiKey(id, trimmedName)
    // Sync runs only after a successful local rename; a null key counts as unsynced.
    val remoteSynced = updatedKey?.let { syncApiKeyLabelIfPossible(it) } ?: false
    refreshMessagingState()

    effects.emit(
        MainUiEffect.Snackbar(
            when {
                updatedKey == null -> "Unable to rename API key"
                remoteSynced -> "Saved ${updatedKey.name}"
                else -> "Saved ${updatedKey.name} locally"
            }
        )
    )
}
