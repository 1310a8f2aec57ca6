/*
 * One page of bei-coin deduction records (user/integral/deduction/records); a missing list decodes
 * to an empty list and a missing total to 0, which the repository reads as "unknown".
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BeiMallDeductionPageDto(
    val list: List<BeiMallDeductionRecordDto> = emptyList(),
    val total: Long = 0,
)
