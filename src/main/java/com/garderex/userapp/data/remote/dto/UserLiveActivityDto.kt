/*
 * Decodes a user's live activity and converts it to the domain model.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.UserLiveActivity
import kotlinx.serialization.Serializable

@Serializable
data class UserLiveActivityDto(
    val anchor: Boolean = false,
    val list: List<UserLiveRoomDto> = emptyList(),
    val total: Long = 0,
) {
    /**
     * Rooms are mapped in list order, and total is passed through rather than recounted from list.
     */
    fun toDomain(): UserLiveActivity = UserLiveActivity(
        anchor = anchor,
        rooms = list.map(UserLiveRoomDto::toDomain),
        total = total,
    )
}
