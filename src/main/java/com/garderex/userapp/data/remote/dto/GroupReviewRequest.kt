package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 申请审批：JSON `applicationId` + `approve`（Long + Boolean） */
@Serializable
data class GroupReviewRequest(
    val applicationId: Long,
    val approve: Boolean,
)
