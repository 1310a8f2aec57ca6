/*
 * Lets the user pick a new profile background, saves it in the store under that user and shows it,
 * reporting progress and outcome through shared Compose state. The picking flag stays raised for
 * the whole attempt, and the finally block always lowers it again.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.coroutines.cancellation.CancellationException

import com.garderex.userapp.core.platform.ImagePicker

internal suspend fun profileBackgroundPickAction(
    profileUserId: Long?,
    profileBackgroundStore: ProfileBackgroundStore?,
    profileBackgroundImagePicker: ImagePicker,
    backgroundError: MutableState<String?>,
    backgroundPicking: MutableState<Boolean>,
    currentProfileUserId: State<Long?>,
    backgroundImageBytes: MutableState<ByteArray?>,
) {
    val userId = profileUserId
    val store = profileBackgroundStore
    // Without a known user or store, the picker never opens and only a retry-later message is set.
    if (userId == null || store == null) {
        backgroundError.value = "用户信息加载中，请稍后再试"
    } else {
        backgroundPicking.value = true
        backgroundError.value = null
        try {
            val picked = profileBackgroundImagePicker.pickImage()
            // A cancelled pick (null) or a profile switch during picking ends quietly without
            // saving.
            if (picked != null && currentProfileUserId.value == userId) {
                store.save(userId, picked.bytes)
                // The signed-in profile may have changed while saving.
                if (currentProfileUserId.value == userId) {
                    backgroundImageBytes.value = picked.bytes
                    backgroundError.value = "背景更新成功"
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            backgroundError.value = "背景更换失败，请重试"
        } finally {
            backgroundPicking.value = false
        }
    }
}
