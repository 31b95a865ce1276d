package com.tornerix.notifyme.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.tornerix.notifyme.core.util.appVersionName
import com.tornerix.notifyme.data.model.ThemeMode

/**
 * The drawer, top bar and snackbar host around the current destination's screen, and the dialogs
 * the top bar and an available update raise.
 */
@Composable
internal fun MainScreen(
    viewModel: MainViewModel,
    uiState: MainUiState,
    snackbarHostState: SnackbarHostState,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val messageSearchQuery = remember { mutableStateOf("") }
    val showNewChatDialog = remember { mutableStateOf(false) }
    val showDeleteConversationsDialog = remember { mutableStateOf(false) }
    val showDeleteMessagesDialog = remember { mutableStateOf(false) }
    val darkChrome = when (uiState.settings.themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val destination = uiState.currentDestination
    val activeConversation = uiState.settings.messagingConversations.firstOrNull { it.id == uiState.activeConversationId }
    // HOME and MESSAGES are the root screens: the top bar opens the drawer there.
    val canNavigateBack = destination != MainDestination.HOME && destination != MainDestination.MESSAGES

    BackHandler(enabled = canNavigateBack || uiState.selectedConversationIds.isNotEmpty()) {
        viewModel.navigateBack()
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            MainScreenDrawerSheet(
                darkChrome = darkChrome,
                onOpenMessages = viewModel::openMessagesScreen,
                scope = scope,
                drawerState = drawerState,
                drawerHeadingColor = MaterialTheme.colorScheme.primary,
                appVersionLabel = "Version ${context.appVersionName()}",
                currentDestination = destination,
                onOpenApiKeys = viewModel::openApiKeysScreen,
                onOpenHistory = viewModel::openHistoryScreen,
                onOpenMessagingSettings = viewModel::openMessagingSettingsScreen,
                uiState = uiState,
                onCheckForUpdates = { viewModel.checkForUpdates() },
                onOpenApiDocs = viewModel::openApiDocsScreen,
                onThemeSelected = viewModel::setThemeMode,
            )
        },
    ) {
        val topBar = MainTopBarSlot(
            darkChrome = darkChrome,
            currentDestination = destination,
            selectedConversationCount = uiState.selectedConversationIds.size,
            messageSearchQuery = messageSearchQuery,
            selectedMessageCount = uiState.selectedMessageIds.size,
            activeConversation = activeConversation,
            uiState = uiState,
            canNavigateBack = canNavigateBack,
            onNavigateBack = viewModel::navigateBack,
            scope = scope,
            drawerState = drawerState,
            onToggleSelectedConversationPins = viewModel::toggleSelectedConversationPins,
            showDeleteConversationsDialog = showDeleteConversationsDialog,
            showNewChatDialog = showNewChatDialog,
            showDeleteMessagesDialog = showDeleteMessagesDialog,
            selectedConversationsAllPinned = uiState.selectedConversationIds.all { it in uiState.settings.pinnedMessagingConversationIds },
        )
        val snackbarHost = MainSnackbarSlot(snackbarHostState)
        Scaffold(
            topBar = { topBar() },
            snackbarHost = { snackbarHost() },
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                when (destination) {
                    MainDestination.HOME,
                    MainDestination.MESSAGES -> MessagingListScreen(viewModel, uiState, messageSearchQuery.value)
                    MainDestination.NEW_CONVERSATION -> NewConversationScreen(viewModel)
                    MainDestination.MESSAGE_THREAD -> MessageThreadScreen(viewModel, uiState, activeConversation)
                    MainDestination.MESSAGING_SETTINGS -> MessagingSettingsScreen(viewModel, uiState)
                    MainDestination.API_KEYS -> ApiKeysScreen(viewModel, uiState)
                    MainDestination.HISTORY -> HistoryScreen(viewModel, uiState)
                    MainDestination.API_DOCS -> ApiDocsScreen()
                }
            }
        }
    }

    if (showNewChatDialog.value) {
        val username = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showNewChatDialog.value = false },
            title = { Text("New conversation") },
            text = {
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { username.value = it },
                    label = { Text("Username") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showNewChatDialog.value = false
                    viewModel.startConversation(username.value)
                }) { Text("Start") }
            },
            dismissButton = { TextButton(onClick = { showNewChatDialog.value = false }) { Text("Cancel") } },
        )
    }
    if (showDeleteConversationsDialog.value) {
        ConfirmDialog(
            title = "Delete ${uiState.selectedConversationIds.size} conversations?",
            onConfirm = viewModel::deleteSelectedConversations,
            onDismiss = { showDeleteConversationsDialog.value = false },
        )
    }
    if (showDeleteMessagesDialog.value) {
        ConfirmDialog(
            title = "Delete ${uiState.selectedMessageIds.size} messages?",
            onConfirm = viewModel::deleteSelectedMessages,
            onDismiss = { showDeleteMessagesDialog.value = false },
        )
    }
    UpdateDialog(viewModel, uiState.update)
}

@Composable
internal fun ConfirmDialog(title: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onConfirm()
            }) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun UpdateDialog(viewModel: MainViewModel, update: UpdateUiState) {
    val manifest = update.availableManifest ?: return
    AlertDialog(
        onDismissRequest = viewModel::dismissUpdateDialog,
        title = { Text("Update ${manifest.versionName} available") },
        text = {
            Column {
                Text(manifest.releaseNotes)
                if (update.isDownloading) {
                    Text("Downloading ${update.downloadProgress}%")
                    LinearProgressIndicator(progress = { update.downloadProgress / 100f })
                }
            }
        },
        confirmButton = {
            val apkPath = update.downloadedApkPath
            if (apkPath != null) {
                TextButton(onClick = { viewModel.retryInstallFromPath(apkPath) }) { Text("Install") }
            } else {
                TextButton(onClick = viewModel::downloadUpdate, enabled = !update.isDownloading) { Text("Download") }
            }
        },
        dismissButton = { TextButton(onClick = viewModel::dismissUpdateDialog) { Text("Later") } },
    )
}
