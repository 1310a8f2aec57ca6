/*
 * Holds the single contextId string read from a serialized usage-context response.
 */
package com.garderex.userapp.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class UsageContextResponse(val contextId: String)
