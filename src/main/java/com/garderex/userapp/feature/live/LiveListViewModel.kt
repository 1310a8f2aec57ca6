/*
 * Turns a clicked room's status into the list effect to emit.
 */
package com.garderex.userapp.feature.live

import androidx.annotation.VisibleForTesting
import com.garderex.userapp.domain.model.LiveRoomStatus

/**
 * 直播列表点击房间后的导航/提示决策。
 *
 * 直播中或预约中的房间进入详情；已结束的房间给出错误提示；
 * 状态缺失时提示“直播间不存在”。
 */
@VisibleForTesting
internal fun resolveLiveListRoomClick(
    roomId: Long,
    status: LiveRoomStatus?
): LiveListEffect = when (status) {
    // The when covers null and every status, so a new LiveRoomStatus constant fails compilation
    // here until it is handled.
    null -> LiveListEffect.ShowError("直播间不存在")
    LiveRoomStatus.LIVING, LiveRoomStatus.SCHEDULED ->
        LiveListEffect.NavigateToRoom(roomId)
    LiveRoomStatus.ENDED -> LiveListEffect.ShowError("直播已结束")
}
