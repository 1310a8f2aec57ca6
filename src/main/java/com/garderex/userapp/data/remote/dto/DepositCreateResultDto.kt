/*
 * Holds the decoded deposit-creation result; fields missing from the input stay null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DepositCreateResultDto(
    @SerialName("orderNo")
    val orderNo: String? = null,
    @SerialName("id")
    val id: Long? = null
)
