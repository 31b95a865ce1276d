/*
 * Renders a settings card for moving an account: one button starts a transfer code on the current
 * device, and two fields plus a second button claim the transfer on the new device. The class
 * keeps no state of its own. The typed drafts live in MutableState objects owned by the caller.
 * Busy flags and the current session arrive as plain constructor values, and both actions go back
 * out through callbacks, so the caller must build a new instance for the card to show changed
 * progress or a new session.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tornerix.notifyme.data.model.MessagingProfile
import com.tornerix.notifyme.data.model.MessagingTransferSession

/**
 * Each Boolean and the session are read only when the card is composed, so they reflect whatever
 * values this instance was constructed with.
 */
internal class MessagingSettingsItem(
    private val profile: MessagingProfile,
    private val isCreatingTransferSession: Boolean,
    private val onCreateTransferSession: () -> Unit,
    private val transferUsernameDraft: MutableState<String>,
    private val transferOtpDraft: MutableState<String>,
    private val isClaimingTransfer: Boolean,
    private val onClaimTransfer: (String, String) -> Unit,
    private val transferSession: MessagingTransferSession?,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            tonalElevation = 2.dp,
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Move account", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    text = "Start a 15-second rotating transfer code on your current device, then enter it on the new one to move your encrypted chats and username.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A blank profile username keeps this disabled, and so does a request that is
                // already in progress, which blocks repeated taps.
                FilledTonalButton(
                    onClick = onCreateTransferSession,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = profile.username.isNotBlank() && !isCreatingTransferSession,
                ) {
                    // The in-progress label takes priority over the session check, so an existing
                    // session shows "Generating code" while a new one is being made.
                    Text(if (isCreatingTransferSession) "Generating code" else if (transferSession != null) "Regenerate transfer code" else "Generate transfer code")
                }
                // The username is stored exactly as typed; it is trimmed only inside the claim
                // button's enable check.
                OutlinedTextField(
                    value = transferUsernameDraft.value,
                    onValueChange = { transferUsernameDraft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Username") },
                    placeholder = { Text("Exact username") },
                    singleLine = true,
                )
                // Every edit removes non-digits and then keeps the first six characters, so
                // pasting "12a34567" stores "123456".
                OutlinedTextField(
                    value = transferOtpDraft.value,
                    onValueChange = { transferOtpDraft.value = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("6-digit transfer code") },
                    placeholder = { Text("Latest 15-second code") },
                    singleLine = true,
                )
                // This is enabled only when no claim is running, the trimmed username is non-empty
                // and the code has exactly six digits. The callback still receives the untrimmed
                // username.
                FilledTonalButton(
                    onClick = { onClaimTransfer(transferUsernameDraft.value, transferOtpDraft.value) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isClaimingTransfer && transferUsernameDraft.value.trim().isNotBlank() && transferOtpDraft.value.length == 6,
                ) {
                    // The label switches while the claim runs, and the button stays disabled
                    // during that time.
                    Text(if (isClaimingTransfer) "Transferring account" else "Transfer account")
                }
            }
        }
    }
}
