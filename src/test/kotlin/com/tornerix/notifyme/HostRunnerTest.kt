/*
 * Runs the host runner's own run() as a JUnit test, with the script path passed through a system
 * property and System.out captured, then checks the printed log section by section. The property
 * and the console stream are restored in finally, so a failing run leaves neither set for later
 * tests.
 */
package com.tornerix.notifyme

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Assert.assertTrue
import org.junit.Test

/** The README's start command with its example script, as a test. */
class HostRunnerTest : HostRunner() {
    @Test
    override fun run() {
        val console = System.out
        val captured = ByteArrayOutputStream()
        System.setProperty("notifyme.script", File("example.script").absolutePath)
        System.setOut(PrintStream(captured, true))
        try {
            super.run()
        } finally {
            System.setOut(console)
            System.clearProperty("notifyme.script")
        }
        val output = captured.toString()
        // A section is the text after its '== action' header up to the next header; if the header
        // is missing, substringAfter returns the whole output instead.
        fun after(action: String) = output.substringAfter("== $action\n").substringBefore("\n== ")

        assertTrue(after("tap Add"), "Build server" in after("tap Add"))
        val sentId = Regex("sent (\\S+) to token host-push-token").find(output)!!.groupValues[1]
        assertTrue(after("notifications"), "notification: Deploy finished / Version 3.5 is live [Approve] [Reject] [Reply]" in after("notifications"))
        assertTrue(after("tap Approve"), "Answered: approve" in after("tap Approve"))
        // The backend's events of the whole JVM are listed: those of this notification are the ones.
        val events = after("events").lines().filter { sentId in it }
        assertTrue(after("events"), events.any { "\"event\":\"notification_received\"" in it })
        assertTrue(after("events"), events.any { "\"event\":\"notification_actioned\"" in it && "\"notificationAction\":\"approve\"" in it })
    }
}
