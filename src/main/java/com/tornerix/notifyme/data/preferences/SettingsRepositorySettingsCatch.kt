/*
 * Catch handler for preference reads: an IOException becomes one empty Preferences emission so
 * collectors keep running, and any other error is rethrown.
 */
package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

@Suppress("InstanceOfCheckForException")
internal suspend fun FlowCollector<Preferences>.emitEmptyOnIoFailure(
    cause: Throwable
) {
    if (cause is IOException) emit(emptyPreferences()) else throw cause
}
