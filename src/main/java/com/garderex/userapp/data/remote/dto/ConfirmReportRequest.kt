/*
 * Serializable request body carrying only the order number used to confirm reports.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmReportRequest(
    val orderNo: String,
)
