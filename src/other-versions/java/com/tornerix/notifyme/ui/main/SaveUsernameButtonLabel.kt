/*
 * Supplies the save button's label text, reading the captured profile to choose between a create
 * wording and a save wording.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.tornerix.notifyme.data.model.MessagingProfile

internal class SaveUsernameButtonLabel(private val profile: MessagingProfile) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // Returns without emitting when the masked flags equal 0b0001_0000 and the composer may
        // skip, so the last composed label stays.
        if (changed and 0b0001_0001 == 0b0001_0000 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                782379310,
                changed,
                -1,
                "com.tornerix.notifyme.ui.main.MessagingSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MessagingScreens.kt:482)"
            )
        }
        // A blank username, including whitespace only, shows "Create Username"; any other value,
        // such as "alice", shows "Save Username". Because profile is fixed for each instance, the
        // label follows a new profile only when a new instance is supplied.
        Text(
            if (profile.username.isBlank()) "Create Username" else "Save Username",
            null,
            0L,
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
            null,
            composer,
            0,
            0,
            262142
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
