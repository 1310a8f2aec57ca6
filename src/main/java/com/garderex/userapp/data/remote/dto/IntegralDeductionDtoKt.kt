/*
 * Maps an integral deduction preview DTO to its domain model, trying alternate field names in
 * order, then defaulting counts to 0, the amount to "0.00" and text to empty.
 */
@file:JvmName("IntegralDeductionDtoKt")

package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.IntegralDeductionPreview

/**
 * selectedCount is used only when all four selection fields from the DTO are null.
 */
fun IntegralDeductionPreviewDto.toDomain(selectedCount: Int): IntegralDeductionPreview {
    return IntegralDeductionPreview(
        enabled = enabled,
        availableIntegral = availableIntegral ?: 0,
        maxUsableIntegral = maxDeductionCount ?: maxUsableIntegral ?: 0,
        deductionAmount = deductionAmount ?: deductionCashAmount ?: "0.00",
        payableAfter = payableAfterDeduction ?: payableAfter.orEmpty(),
        tips = tips.orEmpty(),
        unavailableReason = unavailableReason ?: reason ?: tips.orEmpty(),
        selectedCount = selectedDeductionCount ?: selectedIntegral ?: integralDeductionCount ?: requestedIntegralCount ?: selectedCount,
    )
}
