/*
 * Creates the app's shared dependencies once from the Application: one JSON configuration and one
 * OkHttp client are built first and handed to each repository that needs them. Properties
 * initialize top to bottom, so settingsRepository exists before the device registration, messaging
 * and sync repositories that take it.
 */
package com.tornerix.notifyme.core

import android.app.Application
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.data.device.DeviceRegistrationRepository
import com.tornerix.notifyme.data.messaging.MessagingCryptoRepository
import com.tornerix.notifyme.data.messaging.MessagingRepository
import com.tornerix.notifyme.data.notification.NotificationHelper
import com.tornerix.notifyme.data.notification.resolveMessagingNotificationPayload
import com.tornerix.notifyme.data.preferences.SettingsRepository
import com.tornerix.notifyme.data.sync.NotificationSyncRepository
import com.tornerix.notifyme.data.update.UpdateRepository
import com.tornerix.notifyme.data.webhook.WebhookDispatcher
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class AppContainer(application: Application) {
    private val json = appJson()
    /**
     * One client is shared by the four network repositories below, so they share its connection
     * pool and logging interceptor.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                // BASIC logs only request and response lines, not headers or bodies.
                level = HttpLoggingInterceptor.Level.BASIC
            },
        )
        .build()

    val settingsRepository = SettingsRepository(application, json)
    val deviceRegistrationRepository = DeviceRegistrationRepository(application, json, okHttpClient, settingsRepository)
    val notificationHelper = NotificationHelper(application, json)
    val webhookDispatcher = WebhookDispatcher(application, json)
    val messagingCryptoRepository = MessagingCryptoRepository(application, json)
    val messagingRepository = MessagingRepository(json, okHttpClient, settingsRepository, messagingCryptoRepository)
    val notificationSyncRepository = NotificationSyncRepository(
        json = json,
        okHttpClient = okHttpClient,
        settingsRepository = settingsRepository,
        resolveMessagingPayload = { payload ->
            resolveMessagingNotificationPayload(payload, messagingRepository::fetchConversation)
        },
    )
    val updateRepository = UpdateRepository(application, json, okHttpClient)
}
