/*
 * Fetches every page of a user's live activity and merges the rooms into one result. It returns
 * early if the user is not an anchor or if any page fails.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.UserLiveActivity

const val LIVE_ACTIVITY_PENDING_MESSAGE = "该功能正在加紧建设中"

suspend fun loadAllUserLiveActivity(
    userId: Long,
    limit: Int,
    loadPage: suspend (Long, Int, Int) -> ApiResult<UserLiveActivity>,
): ApiResult<UserLiveActivity> {
    // Keyed by room id in arrival order, so a room repeated across pages is kept once, at its
    // first position, with its latest data.
    val rooms = linkedMapOf<Long, LiveRoom>()
    var loadedCount = 0L
    var page = 1

    while (true) {
        when (val result = loadPage(userId, page, limit)) {
            is ApiResult.Success -> {
                val data = result.data
                if (!data.anchor) {
                    return ApiResult.Success(UserLiveActivity(anchor = false, rooms = emptyList(), total = 0L))
                }
                val beforeSize = rooms.size
                data.rooms.forEach { room ->
                    rooms[room.id] = room
                }
                loadedCount += data.rooms.size
                // With a positive total, paging continues until the count reaches it: total 25 and
                // limit 10 stops after 10, 10, 5. Without a total, only a full page asks for more.
                val hasMore = if (data.total > 0L) {
                    loadedCount < data.total && data.rooms.isNotEmpty()
                } else {
                    data.rooms.size >= limit && data.rooms.isNotEmpty()
                }
                if (!hasMore) {
                    return ApiResult.Success(
                        UserLiveActivity(
                            anchor = true,
                            rooms = rooms.values.toList(),
                            total = data.total,
                        )
                    )
                }
                // A page that adds no new id would repeat forever, so paging stops with an error.
                if (rooms.size == beforeSize) {
                    return ApiResult.Error(500, "直播记录分页异常，请重试")
                }
                page += 1
            }
            is ApiResult.Error -> return result
            is ApiResult.NetworkError -> return result
            is ApiResult.Exception -> return result
        }
    }
}
