/*
 * Lays out the username section of the settings screen as a padded column: a title, an explanatory
 * line, a full-width text field and a button that passes the draft to onSaveUsername.
 * usernameDraft is the shared state. The field displays its value and each edit writes back into
 * it. The button reads it both to decide whether it is enabled and, at click time, to get the text
 * to save. The column node is built by hand through the composer, so every marker, group and node
 * that is started must be closed in reverse order.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tornerix.notifyme.data.model.MessagingProfile

internal class UsernameSettingsContent(
    private val usernameDraft: MutableState<String>,
    private val onSaveUsername: (String) -> Unit,
    private val profile: MessagingProfile
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // The body runs unless the low two bits of changed are 0b10 and the composer is skipping;
        // in that case skipToGroupEnd keeps the last emitted column.
        if (changed and 0b11 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1581518490,
                    changed,
                    -1,
                    "com.tornerix.notifyme.ui.main.MessagingSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MessagingScreens.kt:456)"
                )
            }
            // 20 dp of padding on every side of the column, and a fixed 12 dp gap between its
            // children.
            val modifier = Modifier.padding(20.dp)
            val verticalArrangement = Arrangement.spacedBy(12.dp)
            sourceInformationMarkerStart(
                composer,
                1341605231,
                "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
            )
            // Measure policy that stacks the children vertically with the 12 dp spacing and aligns
            // them to the start edge.
            val measurePolicy: MeasurePolicy = columnMeasurePolicy(verticalArrangement, Alignment.Start, composer, 6)
            sourceInformationMarkerStart(
                composer,
                -1159599143,
                "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
            )
            // Values the layout node needs: the position hash, the composition locals in effect
            // here, and the modifier turned into node form.
            val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val materializedModifier = composer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                composer,
                -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
            )
            // A composer without an Applier is reported through invalidApplier before any node is
            // touched.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new layout node is created; on later passes the existing node
            // at this position is reused.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            // Updater.set applies a value only when it differs from the stored one, and init
            // applies the key hash only to a new node, so recompositions rewrite only the
            // properties whose values changed.
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            updater.init(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
            updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            updater.set(materializedModifier, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")

            // The title uses the theme's titleLarge style with a semibold weight.
            val titleLarge: TextStyle = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).titleLarge
            Text(
                "Username and profile",
                null,
                0L,
                null,
                0L,
                null,
                FontWeight.SemiBold,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                titleLarge,
                composer,
                1572870,
                0,
                131006
            )
            val bodyMedium: TextStyle = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).bodyMedium
            // The explanatory line uses bodyMedium in the theme's onSurfaceVariant color, both
            // read from MaterialTheme on each pass.
            Text(
                "Your username is your direct messaging identity and should stay unique.",
                null,
                MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).onSurfaceVariant,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                bodyMedium,
                composer,
                6,
                0,
                131066
            )

            composer.startReplaceGroup(5004770)
            // The value-change handler captures usernameDraft, so it is rebuilt only if a
            // different state object is passed in; each keystroke sets the draft, which recomposes
            // the field with the new text.
            val draftChanged = composer.changed(usernameDraft)
            var onValueChange: Any? = composer.rememberedValue()
            if (draftChanged || onValueChange === Composer.Empty) {
                onValueChange = { value: String ->
                    usernameDraft.value = value
                }
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceGroup()
            // The field shows usernameDraft.value and fills the available width.
            OutlinedTextField(
                usernameDraft.value,
                onValueChange as (String) -> Unit,
                Modifier.fillMaxWidth(),
                false,
                false,
                null,
                `ComposableSingletons$MessagingScreensKt`.INSTANCE.`getLambda$_1477945354$app_release`(),
                `ComposableSingletons$MessagingScreensKt`.INSTANCE.`getLambda$_117475115$app_release`(),
                null,
                null,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                true,
                0,
                0,
                null,
                null,
                null,
                composer,
                14156160,
                12582912,
                0,
                8257336
            )

            composer.startReplaceGroup(-1633490746)
            // The click handler reads usernameDraft.value when it is clicked, not when it is
            // built, so it saves whatever is typed at that moment, even though it is rebuilt only
            // when onSaveUsername or the draft holder changes.
            val saveInputsChanged = composer.changed(onSaveUsername) or composer.changed(usernameDraft)
            var onClick: Any? = composer.rememberedValue()
            if (saveInputsChanged || onClick === Composer.Empty) {
                onClick = {
                    saveUsername(onSaveUsername, usernameDraft)
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // Enabled only when the trimmed draft is non-empty: "   " disables the button, while "
            // bob " enables it and is passed to onSaveUsername untrimmed. The label is a fresh
            // SaveUsernameButtonLabel on each pass, so it follows the current profile.
            FilledTonalButton(
                onClick as () -> Unit,
                null,
                !usernameDraft.value.trim().isBlank(),
                null,
                null,
                null,
                null,
                null,
                null,
                rememberComposableLambda(
                    782379310,
                    true,
                    SaveUsernameButtonLabel(profile),
                    composer,
                    54
                ),
                composer,
                805306368,
                506
            )
            // Closes, in reverse order of opening, the Column content marker, then the layout
            // node, then the ReusableComposeNode, Layout and Column markers; leaving any one out
            // would unbalance the composer's groups.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Forwards the draft's value as it reads at the time of the call.
     */
    private fun saveUsername(onSaveUsername: (String) -> Unit, draftHolder: MutableState<String>) {
        onSaveUsername(draftHolder.value)
    }
}
