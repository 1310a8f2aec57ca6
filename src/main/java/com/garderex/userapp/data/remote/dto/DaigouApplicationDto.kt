/*
 * Carries a daigou application's status, audit result and reason for applying as serializable
 * data.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so missing keys still decode.
 */
@Serializable
data class DaigouApplicationDto(
    val status: Int? = null,
    val statusName: String? = null,
    val auditStatus: Int? = null,
    val auditStatusName: String? = null,
    val auditRemark: String? = null,
    val applyReason: String? = null
)
