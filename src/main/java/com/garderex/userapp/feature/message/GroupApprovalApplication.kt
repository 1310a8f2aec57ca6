/*
 * Describes one applicant asking to join a group, with an optional avatar and a status that starts
 * as pending.
 */
package com.garderex.userapp.feature.message

data class GroupApprovalApplication(
    val applicationId: Long,
    val userId: Long,
    val name: String,
    val avatarUrl: String? = null,
    val reason: String = "",
    val appliedAt: String = "",
    val status: GroupApprovalStatus = GroupApprovalStatus.PENDING,
)
