/*
 * Serializable record of a report against content, holding the reporter's identity, report time
 * and a fingerprint.
 */
package com.garderex.userapp.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ContentReport(
    val targetType: ReportTargetType,
    val targetId: String,
    val userId: Long,
    val nickname: String,
    val content: String,
    val reason: String,
    val reportedAt: Long,
    val fingerprint: String
)
