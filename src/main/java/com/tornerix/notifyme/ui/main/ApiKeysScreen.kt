package com.tornerix.notifyme.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A card that adds a named key, then one card per device API key with its actions.
 */
@Composable
internal fun ApiKeysScreen(viewModel: MainViewModel, uiState: MainUiState) {
    val clipboard = LocalClipboardManager.current
    val newKeyName = remember { mutableStateOf("") }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            SettingsCard {
                Text("New API key", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = newKeyName.value,
                    onValueChange = { newKeyName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
                FilledTonalButton(onClick = {
                    viewModel.addApiKey(newKeyName.value)
                    newKeyName.value = ""
                }) { Text("Add") }
            }
        }
        items(uiState.settings.deviceApiKeys, key = { it.id }) { entry ->
            val nameDraft = remember(entry.id) { mutableStateOf("") }
            SettingsCard {
                Text(entry.name.ifBlank { "Unnamed key" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(entry.value, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = nameDraft.value,
                    onValueChange = { nameDraft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("New name") },
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilledTonalButton(onClick = {
                        clipboard.setText(AnnotatedString(entry.value))
                        viewModel.onApiKeyCopied()
                    }) { Text("Copy") }
                    FilledTonalButton(onClick = {
                        viewModel.renameApiKey(entry.id, nameDraft.value)
                        nameDraft.value = ""
                    }) { Text("Rename") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilledTonalButton(onClick = { viewModel.refreshApiKey(entry.id) }) { Text("Refresh") }
                    FilledTonalButton(onClick = { viewModel.removeApiKey(entry.id) }) { Text("Remove") }
                }
            }
        }
    }
}
