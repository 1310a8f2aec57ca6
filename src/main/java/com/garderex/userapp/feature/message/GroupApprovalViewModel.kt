/*
 * Converts a domain group application to its UI form, copying its fields and turning the numeric
 * status into an enum.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.GroupApplication

private fun GroupApplication.toUi() = GroupApprovalApplication(
    id = id,
    userId = userId,
    name = name,
    avatarUrl = avatarUrl,
    reason = reason,
    appliedAt = appliedAt,
    status = when (status) {
        // Codes 0 to 2 map one to one; any other code, negatives included, becomes EXPIRED.
        0 -> GroupApprovalStatus.PENDING
        1 -> GroupApprovalStatus.APPROVED
        2 -> GroupApprovalStatus.REJECTED
        else -> GroupApprovalStatus.EXPIRED
    },
)
