/*
 * Tests the messaging identity against a second repository for each name, each backed by its own
 * SecondIdentityStore. Several parties can therefore exchange messages and move identities within
 * one test.
 */
package com.tornerix.notifyme.data.messaging

import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.ui.main.SecondIdentityStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the messaging identity: the transfer code, message encryption, moving the identity. */
@RunWith(RobolectricTestRunner::class)
class MessagingCryptoRepositoryTest {
    @get:Rule
    val host = TestHost.rule()

    /**
     * This is lazy so that the repository is built only after the host rule has run and the test's
     * Application exists.
     */
    private val app by lazy { MessagingCryptoRepository(TestHost.app, appJson()) }

    private fun other(name: String) = MessagingCryptoRepository(SecondIdentityStore(name), appJson())

    @Test
    fun transferCodeIsRfc6238TotpOver15SecondSteps() {
        // RFC 6238 appendix B (HMAC-SHA1, secret "12345678901234567890"): its 30-second steps 1,
        // 37037036 and 37037037 give 94287082, 07081804 and 14050471; six digits are the last six.
        val secret = "3132333435363738393031323334353637383930"
        // The second argument is a time in milliseconds: 15_000 falls in step 1, and the step
        // number times the 15_000 ms step length gives the start of step 37037036.
        val step = 37_037_036L * 15_000
        assertEquals("287082", app.currentTransferOtp(secret, 15_000))
        assertEquals("081804", app.currentTransferOtp(secret, step))
        // A time 14_999 ms later is still in the same step; one more full step moves to step
        // 37037037.
        assertEquals("081804", app.currentTransferOtp(secret, step + 14_999))
        assertEquals("050471", app.currentTransferOtp(secret, step + 15_000))
        // Progress is the fraction of the current step that has passed: 7_500 of 15_000 ms gives
        // 0.5.
        assertEquals(0.5f, app.transferOtpProgress(step + 7_500))
    }

    @Test
    fun onlyTheRecipientDecryptsAMessage() {
        app.ensureIdentity()
        val bob = other("bob")
        val eve = other("eve").also { it.ensureIdentity() }
        val payload = app.encryptMessage("Meet at six", bob.ensureIdentity().publicKey)
        assertNotEquals("Meet at six", payload.cipherText)
        assertEquals("Meet at six", bob.decryptMessage(payload))
        // A third party with its own identity gets null rather than an exception.
        assertNull(eve.decryptMessage(payload))
    }

    @Test
    fun keyPairMadeForAFirstMessageOrTransferIsKept() {
        val bob = other("bob")
        // The sender never called ensureIdentity, so encrypting creates its key pair. The next
        // assertions show that this same pair is stored and decrypts the answer.
        val payload = app.encryptMessage("Hello", bob.ensureIdentity().publicKey)
        assertEquals(payload.senderPublicKey, app.currentIdentityOrNull()?.publicKey)
        assertEquals("Hi back", app.decryptMessage(bob.encryptMessage("Hi back", payload.senderPublicKey!!)))

        val carol = other("carol")
        val secret = "00112233445566778899aabbccddeeff"
        val moved = other("carol-new").importWrappedIdentity(secret, carol.createWrappedIdentity(secret))
        assertEquals(carol.currentIdentityOrNull(), moved)
    }

    @Test
    fun wrappedIdentityMovesOnlyWithItsTransferSecret() {
        val identity = app.ensureIdentity()
        val secret = "00112233445566778899aabbccddeeff"
        val wrapped = app.createWrappedIdentity(secret)
        val newDevice = other("new-device")
        // A wrong transfer secret throws, and no identity is stored on the new device.
        assertThrows(Exception::class.java) { newDevice.importWrappedIdentity("ffeeddccbbaa99887766554433221100", wrapped) }
        assertNull(newDevice.currentIdentityOrNull())

        assertEquals(identity, newDevice.importWrappedIdentity(secret, wrapped))
        assertEquals(identity, newDevice.currentIdentityOrNull())
        val fromBob = other("bob").encryptMessage("Welcome back", identity.publicKey)
        assertEquals("Welcome back", newDevice.decryptMessage(fromBob))
    }
}
