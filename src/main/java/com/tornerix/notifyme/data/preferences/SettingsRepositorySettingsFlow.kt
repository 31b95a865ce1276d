/*
 * Turns a flow of raw preferences into a flow of AppSettings by wrapping the downstream collector
 * in a SettingsRepositorySettingsCollector.
 */
package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.tornerix.notifyme.data.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("KotlinConstantConditions")
internal class SettingsRepositorySettingsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        // Each collect starts a new collection of upstream, and this flow holds no state of its
        // own.
        upstream.collect(SettingsRepositorySettingsCollector(collector, repository))
    }
}
