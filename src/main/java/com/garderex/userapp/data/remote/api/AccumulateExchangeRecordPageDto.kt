/*
 * Wraps a page of exchange records; a missing list decodes as empty.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class AccumulateExchangeRecordPageDto(
    val list: List<AccumulateExchangeRecordDto> = emptyList(),
)
