/*
 * Internal serializable record holding an endpoint, nullable owner, UsageDevice and UsageSegment.
 */
package com.garderex.userapp.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class QueuedUsage(
    val endpoint: String,
    val owner: Long?,
    val device: UsageDevice,
    val segment: UsageSegment,
)
