/*
 * Checks PrivacyConsentStore over an in-memory KeyValueStorage. Consent counts only when the
 * stored privacy_consent_version equals 2. accept() writes that version along with the time from
 * the injected clock, and clearConsent() leaves neither consent nor a time.
 */
package com.garderex.userapp.core.privacy

import com.garderex.userapp.core.storage.KeyValueStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Consent counts only for the current policy version (2); an older stored version asks again. */
class PrivacyConsentStoreTest {

    /**
     * One map holds every type. A getter returns null when the key is missing or holds another
     * type, for example getLong on a key that stores a String.
     */
    private class MemoryStorage : KeyValueStorage {
        val values = mutableMapOf<String, Any>()
        override fun putString(key: String, value: String) { values[key] = value }
        override fun getString(key: String): String? = values[key] as? String
        override fun putLong(key: String, value: Long) { values[key] = value }
        override fun getLong(key: String): Long? = values[key] as? Long
        override fun putBoolean(key: String, value: Boolean) { values[key] = value }
        override fun getBoolean(key: String): Boolean? = values[key] as? Boolean
        override fun remove(key: String) { values.remove(key) }
        override fun clear() = values.clear()
    }

    @Test
    fun consentToVersionOneIsAskedAgainAndAcceptStoresVersionTwo() {
        val storage = MemoryStorage()
        // A fixed clock lets acceptedAtMillis be compared exactly.
        val store = PrivacyConsentStore(storage, nowMillis = { 1_700_000_000_000L })
        assertFalse(store.isAccepted())

        // Writing version 1 directly models consent given under the older policy. It still reads
        // as not accepted.
        storage.putLong("privacy_consent_version", 1L)
        assertFalse(store.isAccepted())

        store.accept()
        assertTrue(store.isAccepted())
        assertEquals(2L, storage.getLong("privacy_consent_version"))
        assertEquals(1_700_000_000_000L, store.acceptedAtMillis())
        // A new store over the same storage (the next app start) still sees the consent.
        assertTrue(PrivacyConsentStore(storage).isAccepted())
    }

    @Test
    fun clearConsentRevokesIt() {
        // With the clock at 5, clearing must make the time read null rather than 5.
        val store = PrivacyConsentStore(MemoryStorage(), nowMillis = { 5L })
        store.accept()
        store.clearConsent()
        assertFalse(store.isAccepted())
        assertNull(store.acceptedAtMillis())
    }
}
