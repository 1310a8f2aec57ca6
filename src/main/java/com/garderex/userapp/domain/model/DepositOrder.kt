/*
 * An immutable deposit order record; the tracking number and validity deadline are nullable,
 * unlike the creation time.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Weight

data class DepositOrder(
    val id: Long,
    val orderNo: String,
    val mode: DepositMode,
    val weight: Weight,
    val status: DepositStatus,
    val trackingNo: String?,
    val validUntilMs: Long?,
    val createdAtMs: Long
)
