/*
 * Sets a fixed read-failure message in the shared error state, but only while the user whose load
 * failed is still the current profile.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun profileBackgroundErrorHandler(
    e: Throwable,
    profileUserId: Long,
    currentProfileUserId: State<Long?>,
    backgroundError: MutableState<String?>,
) {
    if (currentProfileUserId.value == profileUserId) {
        backgroundError.value = "本地背景读取失败"
    }
}
