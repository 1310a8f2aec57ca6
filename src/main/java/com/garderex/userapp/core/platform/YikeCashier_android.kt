package com.garderex.userapp.core.platform

import java.time.OffsetDateTime

// Parses an ISO-8601 timestamp with offset into epoch millis; null when it can't be parsed.
fun parseAbsoluteIsoTimeMillis(value: String): Long? =
    runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
