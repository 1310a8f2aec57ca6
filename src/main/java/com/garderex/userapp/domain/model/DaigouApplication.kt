/*
 * Daigou application state; the defaults mean no record exists yet.
 */
package com.garderex.userapp.domain.model

/**
 * 代购申请领域模型。
 */
data class DaigouApplication(
    val hasRecord: Boolean = false,
    val status: Int = 0,
    val statusName: String = "待入驻",
    val auditStatus: Int? = null,
    val auditStatusName: String = "",
    val auditRemark: String = "",
    val applyReason: String = ""
) {
    /**
     * Status 2 alone is not enough; auditStatus decides the outcome.
     */
    val approved: Boolean
        get() = status == 2 && auditStatus == 1

    /**
     * A null auditStatus leaves both this and approved false.
     */
    val rejected: Boolean
        get() = status == 2 && auditStatus == 0
}
