/*
 * Declares the platform capability probes, each giving a success flag and a message, plus the app
 * version lookup.
 */
package com.garderex.userapp.core.platform

data class CapabilityProbeResult(
    val successful: Boolean,
    val message: String
)

expect suspend fun saveTestImageToPhotoLibrary(): CapabilityProbeResult

expect fun probeAlipayCapability(): CapabilityProbeResult

expect fun appVersionName(): String
