/*
 * Keeps one end-to-end messaging identity per device and uses it to encrypt and decrypt messages
 * and to move the identity to another device. The identity is an EC P-256 key pair. Its public key
 * and fingerprint sit in SharedPreferences as they are, while the private key is stored only after
 * AES-GCM encryption under an Android Keystore key. Messages use AES-GCM with a key hashed from
 * the ECDH secret between the sender and the recipient. Moving the identity means serializing it,
 * encrypting it under a key hashed from a transfer secret, and checking that secret with six-digit
 * time-based codes that change every 15 seconds.
 */
package com.tornerix.notifyme.data.messaging

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.tornerix.notifyme.data.model.EncryptedMessagePayload
import com.tornerix.notifyme.data.model.MessagingIdentity
import com.tornerix.notifyme.data.model.WrappedMessagingIdentity
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Nothing is cached in memory: every call reloads the identity from prefs and decrypts it again,
 * so an import is seen at once by later calls.
 */
class MessagingCryptoRepository(
    context: Context,
    private val json: Json
) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val secureRandom = SecureRandom()

    /**
     * If the stored bundle is missing or cannot be decrypted, it counts as absent, and a new key
     * pair is generated and written over it.
     */
    fun ensureIdentity(): MessagingIdentity {
        val existing = loadIdentityBundle()?.toIdentity()
        return existing ?: generateIdentity()
    }

    /**
     * Unlike ensureIdentity, this never creates or saves keys.
     */
    fun currentIdentityOrNull(): MessagingIdentity? = loadIdentityBundle()?.toIdentity()

    fun encryptMessage(text: String, recipientPublicKey: String): EncryptedMessagePayload {
        // A sender with no identity gets one here, so a first message can still be sent.
        val identityBundle = loadIdentityBundle() ?: generateIdentityBundle().also(::saveIdentityBundle)
        // ECDH is symmetric: the sender's private key with the recipient's public key gives the
        // same secret as the recipient's private key with the sender's public key. decryptMessage
        // relies on this.
        val sharedSecret = deriveSharedSecret(
            privateKey = decodePrivateKey(identityBundle.privateKey),
            publicKey = decodePublicKey(recipientPublicKey)
        )
        // The derived key stays the same for each pair of identities, so only a fresh random
        // 12-byte IV keeps GCM from reusing a nonce.
        val iv = ByteArray(12).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            deriveMessageKey(sharedSecret),
            GCMParameterSpec(128, iv)
        )
        val cipherText = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        // The sender's public key travels in the payload, so the recipient can derive the key
        // without any lookup.
        return EncryptedMessagePayload(
            cipherText.base64(),
            iv.base64(),
            MESSAGE_ALGORITHM,
            identityBundle.publicKey,
            identityBundle.keyFingerprint,
            1
        )
    }

    /**
     * Returns null when there is no local identity, a field is missing, or doFinal fails. Failures
     * in Base64 or key decoding are not caught and propagate as exceptions.
     */
    fun decryptMessage(payload: EncryptedMessagePayload): String? {
        val identityBundle = loadIdentityBundle() ?: return null
        val cipherText = payload.cipherText?.decodeBase64() ?: return null
        val iv = payload.iv?.decodeBase64() ?: return null
        val senderPublicKey = payload.senderPublicKey ?: return null
        val sharedSecret = deriveSharedSecret(
            privateKey = decodePrivateKey(identityBundle.privateKey),
            publicKey = decodePublicKey(senderPublicKey)
        )
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, deriveMessageKey(sharedSecret), GCMParameterSpec(128, iv))
        // GCM checks its tag in doFinal, so a wrong key or altered ciphertext fails there and
        // becomes null.
        return runCatching { String(cipher.doFinal(cipherText), Charsets.UTF_8) }.getOrNull()
    }

    /**
     * The exported bundle holds the private key as plain JSON before this encryption, so the
     * transfer key is its only protection. An identity is generated first if none exists.
     */
    fun createWrappedIdentity(transferSecret: String): WrappedMessagingIdentity {
        val bundle = loadIdentityBundle() ?: generateIdentityBundle().also(::saveIdentityBundle)
        val rawBundle = json.encodeToString(StoredIdentityBundle.serializer(), bundle)
        val iv = ByteArray(12).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            deriveTransferKey(transferSecret),
            GCMParameterSpec(128, iv)
        )
        val cipherText = cipher.doFinal(rawBundle.toByteArray(Charsets.UTF_8))
        return WrappedMessagingIdentity(
            cipherText.base64(),
            iv.base64(),
            1
        )
    }

    /**
     * A wrong secret or a corrupt blob throws in doFinal or in decoding before saveIdentityBundle
     * runs, so the current identity is left as it was. On success, the stored identity is
     * replaced.
     */
    fun importWrappedIdentity(
        transferSecret: String,
        wrappedIdentity: WrappedMessagingIdentity
    ): MessagingIdentity {
        val cipherText = wrappedIdentity.cipherText.decodeBase64()
        val iv = wrappedIdentity.iv.decodeBase64()
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            deriveTransferKey(transferSecret),
            GCMParameterSpec(128, iv)
        )
        val rawBundle = String(cipher.doFinal(cipherText), Charsets.UTF_8)
        val importedBundle = json.decodeFromString(StoredIdentityBundle.serializer(), rawBundle)
        saveIdentityBundle(importedBundle)
        return importedBundle.toIdentity()
    }

    fun currentTransferOtp(transferSecret: String, nowMillis: Long = System.currentTimeMillis()): String {
        // An empty key would make SecretKeySpec throw, so a blank secret returns before hex
        // decoding.
        val normalizedSecret = transferSecret.trim().takeIf(String::isNotEmpty) ?: return "000000"
        val keyBytes = normalizedSecret.decodeHex()
        // Example: nowMillis 40_000 gives step 2. Devices with the same secret inside the same
        // 15-second window compute the same code.
        val timeStep = nowMillis / OTP_WINDOW_MILLIS
        val timeBytes = ByteBuffer.allocate(8).putLong(timeStep).array()
        val hmac = Mac.getInstance("HmacSHA1")
        hmac.init(SecretKeySpec(keyBytes, "HmacSHA1"))
        val digest = hmac.doFinal(timeBytes)
        // Dynamic truncation of the HMAC into a 31-bit number, as in HOTP/TOTP.
        val offset = digest.last().toInt() and 0x0F
        val binary =
            ((digest[offset].toInt() and 0x7f) shl 24) or
                ((digest[offset + 1].toInt() and 0xff) shl 16) or
                ((digest[offset + 2].toInt() and 0xff) shl 8) or
                (digest[offset + 3].toInt() and 0xff)
        // Example: a binary value of 1234567890 gives 567890. A code of 42 is padded to "000042".
        val code = binary % 1_000_000
        return code.toString().padStart(6, '0')
    }

    /**
     * Example: 40_000 ms gives 10_000 elapsed, so about 0.667. The result is always in [0, 1).
     */
    fun transferOtpProgress(nowMillis: Long = System.currentTimeMillis()): Float {
        val elapsed = nowMillis % OTP_WINDOW_MILLIS
        return elapsed.toFloat() / OTP_WINDOW_MILLIS.toFloat()
    }

    /**
     * The result ranges from 1 to 15_000. It is exactly 15_000 when nowMillis falls on a window
     * boundary.
     */
    fun transferOtpRemainingMillis(nowMillis: Long = System.currentTimeMillis()): Long {
        return OTP_WINDOW_MILLIS - (nowMillis % OTP_WINDOW_MILLIS)
    }

    /**
     * Missing prefs entries or a failed decryption, such as a lost Keystore key, give null. A
     * missing fingerprint is recomputed but not written back.
     */
    private fun loadIdentityBundle(): StoredIdentityBundle? {
        val wrappedPrivateKey = prefs.getString(KEY_PRIVATE_KEY, null) ?: return null
        val publicKey = prefs.getString(KEY_PUBLIC_KEY, null) ?: return null
        val keyFingerprint = prefs.getString(KEY_KEY_FINGERPRINT, null) ?: computeFingerprint(publicKey)
        val privateKey = runCatching { decryptStorageBlob(wrappedPrivateKey) }.getOrNull() ?: return null
        return StoredIdentityBundle(
            privateKey = privateKey,
            publicKey = publicKey,
            keyFingerprint = keyFingerprint
        )
    }

    private fun generateIdentity(): MessagingIdentity {
        val bundle = generateIdentityBundle()
        saveIdentityBundle(bundle)
        return bundle.toIdentity()
    }

    /**
     * Public keys are X.509-encoded and private keys PKCS#8-encoded, matching decodePublicKey and
     * decodePrivateKey.
     */
    private fun generateIdentityBundle(): StoredIdentityBundle {
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"))
        val keyPair = keyPairGenerator.generateKeyPair()
        val publicKey = keyPair.public.encoded.base64()
        val privateKey = keyPair.private.encoded.base64()
        return StoredIdentityBundle(
            privateKey = privateKey,
            publicKey = publicKey,
            keyFingerprint = computeFingerprint(publicKey)
        )
    }

    private fun saveIdentityBundle(bundle: StoredIdentityBundle) {
        // apply writes to disk in the background but updates the in-memory prefs at once, so a
        // loadIdentityBundle call right after this sees the new bundle.
        prefs.edit()
            .putString(KEY_PRIVATE_KEY, encryptStorageBlob(bundle.privateKey))
            .putString(KEY_PUBLIC_KEY, bundle.publicKey)
            .putString(KEY_KEY_FINGERPRINT, bundle.keyFingerprint)
            .apply()
    }

    // Stored as "<iv>.<ciphertext>", both Base64 without padding.
    private fun encryptStorageBlob(value: String): String {
        // The Keystore key requires randomized encryption, so no IV is passed in. The cipher makes
        // one, and it is read back from cipher.iv.
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateStorageKey())
        val iv = checkNotNull(cipher.iv) { "Storage cipher did not return an IV." }
        val cipherText = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return listOf(iv.base64(), cipherText.base64()).joinToString(".")
    }

    private fun decryptStorageBlob(value: String): String {
        // Base64 never contains '.', so the first part is always the IV and the second the
        // ciphertext.
        val parts = value.split('.', limit = 2)
        require(parts.size == 2) { "Encrypted identity blob is invalid." }
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateStorageKey(),
            GCMParameterSpec(128, parts[0].decodeBase64())
        )
        return String(cipher.doFinal(parts[1].decodeBase64()), Charsets.UTF_8)
    }

    private fun getOrCreateStorageKey(): SecretKey {
        // AndroidKeyStore must be loaded before it can be queried. The key is created under its
        // alias on first use, and its material stays inside the Keystore.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existingKey = keyStore.getKey(STORAGE_KEY_ALIAS, null) as? SecretKey
        if (existingKey != null) return existingKey

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                STORAGE_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return keyGenerator.generateKey()
    }

    private fun deriveSharedSecret(privateKey: PrivateKey, publicKey: PublicKey): ByteArray {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        // There are two parties, so one doPhase call marked as the last phase finishes the
        // agreement.
        agreement.doPhase(publicKey, true)
        return agreement.generateSecret()
    }

    /**
     * Hashing the ECDH secret with a fixed label gives a 32-byte AES-256 key. A given pair of
     * identities always maps to the same key.
     */
    private fun deriveMessageKey(sharedSecret: ByteArray): SecretKey {
        val contextBytes = MESSAGE_CONTEXT.toByteArray(Charsets.UTF_8)
        val material = sharedSecret + contextBytes
        val digest = MessageDigest.getInstance("SHA-256").digest(material)
        return SecretKeySpec(digest, "AES")
    }

    private fun deriveTransferKey(transferSecret: String): SecretKey {
        // Trimming makes a secret typed with stray spaces give the same key, matching the trim in
        // currentTransferOtp.
        val material = (transferSecret.trim() + TRANSFER_CONTEXT).toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(material)
        return SecretKeySpec(digest, "AES")
    }

    private fun decodePublicKey(encoded: String): PublicKey {
        val key = X509EncodedKeySpec(encoded.decodeBase64())
        return KeyFactory.getInstance("EC").generatePublic(key)
    }

    private fun decodePrivateKey(encoded: String): PrivateKey {
        val key = PKCS8EncodedKeySpec(encoded.decodeBase64())
        return KeyFactory.getInstance("EC").generatePrivate(key)
    }

    private fun computeFingerprint(publicKey: String): String {
        // Example: the 32-byte SHA-256 digest becomes 64 hex characters, of which the first 24 (12
        // bytes) are kept.
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKey.decodeBase64())
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }.take(24)
    }

    /**
     * Encoding drops padding, and the Java Base64 decoder accepts unpadded input, so values
     * round-trip.
     */
    private fun ByteArray.base64(): String = Base64.getEncoder().withoutPadding().encodeToString(this)

    private fun String.decodeBase64(): ByteArray = Base64.getDecoder().decode(this)

    private fun String.decodeHex(): ByteArray {
        val clean = trim()
        require(clean.length % 2 == 0) { "Transfer secret is invalid." }
        // Example: "0a1b" gives bytes 10 and 27. A non-hex pair throws NumberFormatException.
        return clean.chunked(2).map { pair -> pair.toInt(16).toByte() }.toByteArray()
    }

    /**
     * Serialized only for transfer. In prefs, the three fields are stored under separate keys.
     */
    @Serializable
    private data class StoredIdentityBundle(
        val privateKey: String,
        val publicKey: String,
        val keyFingerprint: String
    ) {
        fun toIdentity(): MessagingIdentity = MessagingIdentity(
            publicKey,
            keyFingerprint
        )
    }

    /**
     * Stored data is found by these names and the Keystore alias, so changing any of them leaves
     * existing identities unreadable.
     */
    private companion object {
        const val PREFS_NAME = "notifyme_messaging_secure"
        const val KEY_PRIVATE_KEY = "messaging_private_key"
        const val KEY_PUBLIC_KEY = "messaging_public_key"
        const val KEY_KEY_FINGERPRINT = "messaging_key_fingerprint"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val STORAGE_KEY_ALIAS = "notifyme_messaging_master_v1"
        const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
        const val MESSAGE_CONTEXT = "notifyme-e2ee-message-v1"
        const val TRANSFER_CONTEXT = ":notifyme-transfer-v1"
        const val MESSAGE_ALGORITHM = "ECDH-P256/AES-GCM"
        /**
         * All three OTP methods share this window, so the code, progress and remaining time stay
         * in step.
         */
        const val OTP_WINDOW_MILLIS = 15_000L
    }
}
