/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: an in-memory
 * key store whose AES keys come from the JDK's own generator. Installed by tests (and the
 * launcher) before AndroidSecureTokenStorage runs.
 */
package com.garderex.userapp.core.platform

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import android.security.keystore.KeyGenParameterSpec

/**
 * Registers an in-memory JCA provider named "AndroidKeyStore". Asking for that KeyStore type, or
 * for an AES KeyGenerator from that provider, then returns working objects on a plain JVM.
 */
object AndroidKeyStoreStandIn {
    /**
     * Process-wide and not synchronized. Every Spi and AesGenerator instance shares it, so a
     * generated key is visible to any KeyStore instance, and entries outlive a test within the
     * same JVM.
     */
    private val keys = mutableMapOf<String, Key>()

    fun install() {
        // Adds the provider only when absent, so repeated calls leave a single registration.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Store())
    }

    private class Store : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
        init {
            // JCA creates these classes by name through reflection, so they must stay public with
            // no-arg constructors.
            put("KeyStore.AndroidKeyStore", Spi::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Keeps the key by reference and drops the certificate chain, which is why every
         * certificate query returns null.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates a copy of the aliases, so deleting entries during enumeration does not
         * disturb it.
         */
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * KeyStore.load must still be called before use, but it neither reads nor clears anything
         * here.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Only spec-based init works. Any spec that is not a KeyGenParameterSpec fails the cast
         * with ClassCastException.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey {
            // Generating before a spec-based init throws IllegalStateException.
            val params = checkNotNull(spec)
            // The key comes from SunJCE's AES generator at the spec's key size. It is stored under
            // the spec's alias, replacing any earlier key there, so a later getKey on that alias
            // returns it.
            return KeyGenerator.getInstance("AES", "SunJCE").apply { init(params.keySize) }.generateKey()
                .also { keys[params.keystoreAlias] = it }
        }
    }
}
