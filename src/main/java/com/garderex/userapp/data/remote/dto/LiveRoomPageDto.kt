/*
 * Decoded page of live rooms, together with its paging metadata.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults: an empty list, total 0, page 1 and page size 20.
 */
@Serializable
data class LiveRoomPageDto(
    val list: List<LiveRoomDto> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 20,
)
