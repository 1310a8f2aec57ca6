/*
 * Serializable record of an installation's device and app details; only installationId and
 * platform must be supplied.
 */
package com.garderex.userapp.core.telemetry

import kotlinx.serialization.Serializable

/**
 * Parameters with defaults may be absent when decoding, and then take their default values.
 */
@Serializable
data class UsageDevice(
    val installationId: String,
    val platform: String,
    val deviceBrand: String = "",
    val deviceModel: String = "",
    val osVersion: String = "",
    val appVersion: String = "",
    val appBuild: String = "",
)
