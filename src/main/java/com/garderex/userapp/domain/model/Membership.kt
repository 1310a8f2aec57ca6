/*
 * Membership snapshot; isActiveAt combines the SVIP flag with the nullable expiry to decide
 * whether it is active.
 */
package com.garderex.userapp.domain.model

data class Membership(
    val isSvip: Boolean,
    val expiryAtMs: Long?,
    val benefits: List<String>,
    val isStale: Boolean = false,
)
