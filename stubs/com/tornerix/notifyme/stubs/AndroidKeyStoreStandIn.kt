// Stands in for the device key store: a JCA provider named "AndroidKeyStore" with
// KeyStore.AndroidKeyStore and KeyGenerator.AES, keeping secret keys in memory by alias.
// It names no Android class: the app's KeyGenParameterSpec is read by reflection, since each
// Robolectric sandbox has its own copy of that class. Installed once per JVM; the first sandbox's
// copy of these classes then serves all sandboxes, which works as they hold only JDK types.
package com.tornerix.notifyme.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the device key store") {
    private class Entry(val key: SecretKey, val created: Date)

    /** The keys of this JVM, by alias. */
    private val secretKeys = ConcurrentHashMap<String, Entry>()

    init {
        putService(object : Service(this, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StoreSpi(secretKeys)
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesGeneratorSpi(secretKeys)
        })
    }

    private class StoreSpi(private val entries: ConcurrentHashMap<String, Entry>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "AndroidKeyStore is loaded with load(null)" }
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null

        // Like the device key store, entries are read without a password.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { KeyStore.SecretKeyEntry(it.key) }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            val secret = key as? SecretKey ?: throw java.security.KeyStoreException("Only secret keys are kept")
            entries[alias] = Entry(SecretKeySpec(secret.encoded, secret.algorithm), Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Encoded keys are not supported")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not supported")

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore cannot be stored")
    }

    /** Needs a KeyGenParameterSpec (any object with getKeystoreAlias() and getKeySize()). */
    private class AesGeneratorSpi(private val entries: ConcurrentHashMap<String, Entry>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 256
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            val alias = runCatching { spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String? }.getOrNull()
            if (alias.isNullOrEmpty()) throw InvalidAlgorithmParameterException("The spec names no key store alias")
            val size = runCatching { spec.javaClass.getMethod("getKeySize").invoke(spec) as Int }.getOrDefault(-1)
            if (size != -1 && size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("Unsupported AES key size $size")
            this.alias = alias
            keySize = if (size == -1) 256 else size
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val alias = checkNotNull(alias) { "KeyGenerator not initialized" }
            val key = SecretKeySpec(ByteArray(keySize / 8).also(random::nextBytes), "AES")
            entries[alias] = Entry(key, Date())
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Installs the provider once per JVM (idempotent, from any sandbox). */
        fun install() {
            synchronized(System.getProperties()) {
                if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
            }
        }

        /** Forgets every key of the installed provider, e.g. to start a test from an empty device. */
        fun clear() {
            if (Security.getProvider(NAME) == null) return
            val store = KeyStore.getInstance(NAME).apply { load(null) }
            store.aliases().toList().forEach(store::deleteEntry)
        }
    }
}
