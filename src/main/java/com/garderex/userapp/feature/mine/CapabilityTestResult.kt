/*
 * Outcome of one capability test: whether it passed, plus a message.
 */
package com.garderex.userapp.feature.mine

data class CapabilityTestResult(
    val success: Boolean,
    val message: String,
)
