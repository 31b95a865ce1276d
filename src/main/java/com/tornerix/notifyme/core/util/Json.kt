package com.tornerix.notifyme.core.util

import kotlinx.serialization.json.Json

/**
 * Backend responses and values stored by older versions may carry keys no model declares, so
 * unknown keys are ignored. Defaults are encoded, so fields left to their default (such as a
 * webhook event's timestamp) are still sent and stored. Null properties are left out when
 * encoding, so a request never sends an explicit null, and every nullable property decodes as
 * null when its key is absent.
 */
private val appJsonInstance = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

/**
 * The one Json the app uses for every decode and encode, in memory, on the wire and in storage.
 */
fun appJson(): Json = appJsonInstance
