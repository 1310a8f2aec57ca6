/*
 * Serializable mail deposit request; weight is required, while expressNo and remark default to
 * null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateMailDepositRequest(
    val weight: String,
    val expressNo: String? = null,
    val remark: String? = null,
)
