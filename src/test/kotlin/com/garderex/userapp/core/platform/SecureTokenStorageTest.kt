/*
 * Runs AndroidSecureTokenStorage under Robolectric with the in-memory AndroidKeyStore provider. It
 * checks that a saved token is read back by a fresh instance, never appears in plain text in the
 * "secure_session" preferences, and reads as null once cleared.
 */
package com.garderex.userapp.core.platform

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class SecureTokenStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun tokenIsKeptEncryptedAndCleared() {
        // Installed before the storage is built; if an earlier test already added the provider,
        // this does nothing.
        AndroidKeyStoreStandIn.install()
        val storage = AndroidSecureTokenStorage(context)
        assertNull(storage.token())
        assertTrue(storage.saveToken("session-token-123"))
        // A new instance reads the token, so it is persisted rather than held in the first object.
        assertEquals("session-token-123", AndroidSecureTokenStorage(context).token())
        val stored = context.getSharedPreferences("secure_session", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("session-token-123"))
        // A value that can't be decrypted reads as no token instead of failing the session load.
        context.getSharedPreferences("secure_session", Context.MODE_PRIVATE).edit().putString("token", "AAAA").commit()
        assertNull(storage.token())
        assertTrue(storage.clear())
        assertNull(storage.token())
    }
}
