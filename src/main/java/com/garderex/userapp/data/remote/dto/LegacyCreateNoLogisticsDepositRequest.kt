/*
 * Serializable request body holding a deposit weight as text and an optional remark.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LegacyCreateNoLogisticsDepositRequest(
    val weight: String,
    val remark: String? = null,
)
