/*
 * Deserializes one page of e-sign records; a missing list becomes empty.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class ESignRecordPageDto(
    val list: List<ESignRecordDto> = emptyList()
)
