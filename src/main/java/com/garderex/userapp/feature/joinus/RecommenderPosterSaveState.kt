/*
 * Holds poster-save progress: busy and saved flags plus an optional capability probe result, all
 * unset by default.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.platform.CapabilityProbeResult

data class RecommenderPosterSaveState(
    val busy: Boolean = false,
    val saved: Boolean = false,
    val result: CapabilityProbeResult? = null,
)
