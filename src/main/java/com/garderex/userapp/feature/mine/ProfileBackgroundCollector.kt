/*
 * Publishes loaded background bytes, which may be null, into shared state only if the user they
 * were loaded for is still the current profile.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun profileBackgroundCollector(
    it: ByteArray?,
    profileUserId: Long,
    currentProfileUserId: State<Long?>,
    backgroundImageBytes: MutableState<ByteArray?>,
) {
    if (currentProfileUserId.value == profileUserId) {
        backgroundImageBytes.value = it
    }
}
