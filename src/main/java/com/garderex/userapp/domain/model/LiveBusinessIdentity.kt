/*
 * Immutable pair of Boolean flags, both required since neither has a default.
 */
package com.garderex.userapp.domain.model

data class LiveBusinessIdentity(
    val merchantApproved: Boolean,
    val canLive: Boolean,
)
