/*
 * Holds pending and controlPending counts, both defaulting to zero, plus an optional error.
 */
package com.garderex.userapp.core.im.ims

data class ImsRecoveryState(
    val pending: Int = 0,
    val error: String? = null,
    val controlPending: Int = 0,
)
