package com.garderex.userapp.core.telemetry

import kotlinx.serialization.Serializable

/**
 * Serializable via kotlinx.serialization; when a field is omitted its default applies, so revision
 * starts at 1 and isFinal starts false.
 */
@Serializable
data class UsageSegment(
    val usageId: String,
    val foregroundId: String,
    val contextId: String = "",
    val startedAtMs: Long,
    val lastActiveAtMs: Long,
    val durationMs: Long = 0L,
    val revision: Long = 1L,
    val isFinal: Boolean = false
)
