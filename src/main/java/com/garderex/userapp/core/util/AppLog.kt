/*
 * Shared logger front end: every message goes through sanitize before it reaches the platform
 * writer, and configure sets the two flags that every later call reads.
 */
package com.garderex.userapp.core.util

import com.garderex.userapp.core.telemetry.SensitiveDataRedactor

object AppLog {
    /**
     * Until configure runs, debug output is dropped and redaction stays on.
     */
    private var debugEnabled: Boolean = false
    private var redactSensitiveData: Boolean = true

    fun configure(debugEnabled: Boolean, redactSensitiveData: Boolean) {
        this.debugEnabled = debugEnabled
        this.redactSensitiveData = redactSensitiveData
    }

    /**
     * When debug is off this does nothing, so the message is neither redacted nor written.
     */
    fun d(tag: String, message: String) {
        if (debugEnabled) platformWriteLog(AppLogLevel.DEBUG, tag, sanitize(message), null)
    }

    /** Error logs are always written; message and throwable are redacted when redaction is enabled. */
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        platformWriteLog(AppLogLevel.ERROR, tag, sanitize(message), throwable?.sanitized(redactSensitiveData))
    }

    internal fun sanitize(message: String): String =
        if (redactSensitiveData) SensitiveDataRedactor.redact(message) else message
}
