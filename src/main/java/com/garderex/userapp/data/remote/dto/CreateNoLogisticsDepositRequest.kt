/*
 * Serializable deposit request without logistics; all three fields, including the image list, are
 * required.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateNoLogisticsDepositRequest(
    val depositWeight: String,
    val image: List<String>,
    val taobaoOrderNo: String,
)
