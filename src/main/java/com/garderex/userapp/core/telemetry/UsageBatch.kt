/*
 * Groups usage segments into one kotlinx.serialization object, keeping the list order they were
 * given in.
 */
package com.garderex.userapp.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class UsageBatch(val segments: List<UsageSegment>)
