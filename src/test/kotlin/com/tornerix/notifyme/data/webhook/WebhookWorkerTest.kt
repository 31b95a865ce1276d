/*
 * Drives the webhook path end to end. The dispatcher enqueues a WorkManager job tagged with the
 * WebhookWorker class name, and the test driver reports its constraints met so it runs once. The
 * result is then read from three places: the work state, the stored lastWebhookStatus and the
 * events StubBackend received. A delivered event carries the token saved in settings and the
 * notification's fields. A 503 leaves the work enqueued for a retry, a 400 fails it, and neither
 * leaves an event at StubBackend.
 */
package com.tornerix.notifyme.data.webhook

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.model.WebhookEventType
import com.tornerix.notifyme.stubs.StubBackend
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebhookWorkerTest {
    @get:Rule val host = TestHost.rule()

    private val container get() = TestHost.app.container

    /** The app reports an event; the worker runs once with its network; answers its state and the status. */
    private fun report(notificationId: String): Pair<WorkInfo, String?> {
        container.webhookDispatcher.enqueueEvent(
            WebhookEventType.NOTIFICATION_OPENED,
            NotificationPayload(id = notificationId, title = "Deploy", body = "Ready"),
        )
        val workManager = WorkManager.getInstance(TestHost.app)
        val query = WorkQuery.fromTags(WebhookWorker::class.java.name)
        // Picks the job not yet attempted. A job that already ran, or one that was cancelled, does
        // not match, so single() finds only the new one.
        val id = workManager.getWorkInfos(query).get()
            .single { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 0 }.id
        // The job does not start until its constraints are reported met.
        WorkManagerTestInitHelper.getTestDriver(TestHost.app)!!.setAllConstraintsMet(id)
        var info: WorkInfo? = null
        TestHost.waitUntil {
            info = workManager.getWorkInfoById(id).get()
            // Stops when the work has finished, or when it ran once and was enqueued again, which
            // is how a retry shows.
            info!!.state.isFinished || info!!.runAttemptCount > 0 && info!!.state == WorkInfo.State.ENQUEUED
        }
        // The status is read after the run, so it reflects this attempt.
        return info!! to runBlocking { container.settingsRepository.settings.first().lastWebhookStatus }
    }

    @Test
    fun deliveredEventIsStoredAndStatusRecorded() {
        // A random token and id keep the assertions on this run's event apart from any other event
        // StubBackend holds.
        val token = "token-${UUID.randomUUID()}"
        runBlocking { container.settingsRepository.saveFcmToken(token) }
        val id = UUID.randomUUID().toString()
        val (info, status) = report(id)
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        assertTrue(status, status!!.startsWith("Webhook 200 at "))
        val event = StubBackend.feedbackEvents().single { it["notificationId"] == id }
        assertEquals("notification_opened", event["event"])
        assertEquals(token, event["token"])
        assertEquals("Deploy", event["notificationTitle"])
        // The payload sets no action type, and the event reports it as open_home.
        assertEquals("open_home", event["notificationAction"])
    }

    @Test
    fun serverErrorRetriesAndClientErrorFails() {
        StubBackend.failNextFeedback(503)
        val retried = UUID.randomUUID().toString()
        val (retry, retryStatus) = report(retried)
        assertEquals(WorkInfo.State.ENQUEUED, retry.state)
        assertEquals(1, retry.runAttemptCount)
        assertTrue(retryStatus, retryStatus!!.startsWith("Webhook 503 at "))

        // Cancels the pending retry so that only the next job is run against the 400 set up below.
        WorkManager.getInstance(TestHost.app).cancelAllWork()
        StubBackend.failNextFeedback(400)
        val refused = UUID.randomUUID().toString()
        val (failure, failureStatus) = report(refused)
        assertEquals(WorkInfo.State.FAILED, failure.state)
        assertTrue(failureStatus, failureStatus!!.startsWith("Webhook 400 at "))
        // Neither refused delivery was stored as an event.
        assertTrue(StubBackend.feedbackEvents().none { it["notificationId"] in setOf(retried, refused) })
    }
}
