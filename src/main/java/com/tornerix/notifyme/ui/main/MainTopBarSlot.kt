/*
 * Renders the main screen's top app bar from screen state passed into the constructor. Its
 * composable invoke fills the bar's title, navigation icon and actions slots with MainScreenTitle,
 * MainNavigationButton and MainTopBarActions, and gives each one only the subset of that state it
 * takes. The search query and the three dialog flags are passed on as MutableState objects owned
 * by the caller, so those composables can read and change shared values instead of copies. The
 * coroutine scope and drawer state go only to the navigation button.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tornerix.notifyme.data.model.MessagingConversation
import kotlinx.coroutines.CoroutineScope

/**
 * The plain Boolean, Int and object fields are fixed when the instance is built, so showing new
 * counts or destinations needs a new instance; only the MutableState fields carry live values.
 */
internal class MainTopBarSlot(
    private val darkChrome: Boolean,
    private val currentDestination: MainDestination,
    private val selectedConversationCount: Int,
    private val messageSearchQuery: MutableState<String>,
    private val selectedMessageCount: Int,
    private val activeConversation: MessagingConversation?,
    private val uiState: MainUiState,
    private val canNavigateBack: Boolean,
    private val onNavigateBack: () -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onToggleSelectedConversationPins: () -> Unit,
    private val showDeleteConversationsDialog: MutableState<Boolean>,
    private val showNewChatDialog: MutableState<Boolean>,
    private val showDeleteMessagesDialog: MutableState<Boolean>,
    private val selectedConversationsAllPinned: Boolean
) {
    /**
     * As an operator invoke, an instance can be called like a composable function, for example
     * slot().
     */
    @Composable
    operator fun invoke() {
        // Scrolling raises opacity by 0.12 in both themes: the dark chrome goes from 0.72 at rest
        // to 0.84 when scrolled, and the light chrome goes from 0.54 to 0.66.
        TopAppBar(
            title = {
                MainScreenTitle(
                    currentDestination,
                    selectedConversationCount,
                    messageSearchQuery,
                    selectedMessageCount,
                    activeConversation,
                    uiState
                )
            },
            navigationIcon = {
                MainNavigationButton(
                    canNavigateBack,
                    onNavigateBack,
                    scope,
                    drawerState
                )
            },
            actions = {
                MainTopBarActions(
                    currentDestination,
                    selectedConversationCount,
                    onToggleSelectedConversationPins,
                    showDeleteConversationsDialog,
                    showNewChatDialog,
                    activeConversation,
                    selectedMessageCount,
                    showDeleteMessagesDialog,
                    selectedConversationsAllPinned
                )
            },
            // Translucent surface; dark chrome uses a stronger alpha
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = if (darkChrome) 0.72f else 0.54f),
                scrolledContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = if (darkChrome) 0.84f else 0.66f)
            )
        )
    }
}
