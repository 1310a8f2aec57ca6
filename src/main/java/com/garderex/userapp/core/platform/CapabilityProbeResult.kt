/*
 * Result of a platform capability probe (CapabilityProbe_android.kt): a success flag and a message.
 */
package com.garderex.userapp.core.platform

data class CapabilityProbeResult(
    val successful: Boolean,
    val message: String
)
