/*
 * When redaction is requested, a throwable is swapped for a new RuntimeException that holds only
 * its redacted message.
 */
@file:JvmName("AppLogKt")

package com.garderex.userapp.core.util

import com.garderex.userapp.core.telemetry.SensitiveDataRedactor

internal fun Throwable.sanitized(redact: Boolean): Throwable =
    if (redact) RuntimeException(SensitiveDataRedactor.redact(message.orEmpty())) else this
