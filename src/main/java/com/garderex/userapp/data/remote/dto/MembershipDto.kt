/*
 * Serializable membership payload; an absent expiry decodes as null and absent benefits as an
 * empty list.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MembershipDto(
    val isSvip: Boolean,
    val expiryAtMs: Long? = null,
    val benefits: List<String> = emptyList(),
)
