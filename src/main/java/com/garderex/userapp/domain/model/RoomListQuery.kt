/*
 * Holds filters and paging for a room list; every filter defaults to null and paging defaults to
 * page 1 of 20.
 */
package com.garderex.userapp.domain.model

data class RoomListQuery(
    val status: LiveRoomStatus? = null,
    val merchantId: Long? = null,
    val anchorMemberId: Long? = null,
    val keyword: String? = null,
    val page: Int = 1,
    val pageSize: Int = 20,
)
