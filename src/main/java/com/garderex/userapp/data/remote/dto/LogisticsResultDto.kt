/*
 * Serializable logistics lookup result; fields absent from the input decode to null, and an absent
 * event list decodes to empty.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogisticsResultDto(
    val number: String? = null,
    val company: LogisticsCompanyDto? = null,
    val list: List<LogisticsEventDto> = emptyList(),
)
