/*
 * Serializable request body whose three fields all lack defaults, so every one must be supplied.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyFinalPayRequest(
    val pinkId: Long,
    val payType: String,
    val integralDeductionCount: Int,
)
