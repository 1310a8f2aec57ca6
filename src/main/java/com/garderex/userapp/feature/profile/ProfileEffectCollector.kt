/*
 * Turns profile effects into UI reactions: errors and messages become snackbars, and an update
 * carrying a background image is first saved through the store. The user-id State is read both
 * before and after the suspending save. That way a result for a user no longer shown never touches
 * the shared background state. After a successful update the saved callback runs if set, otherwise
 * a snackbar confirms it.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.feature.mine.ProfileBackgroundStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileEffectCollector(
    private val snackbarHostState: SnackbarHostState,
    private val profileBackgroundStore: ProfileBackgroundStore?,
    private val scope: CoroutineScope,
    private val currentBackgroundUserId: State<Long?>,
    private val savedBackgroundBytes: MutableState<ByteArray?>,
    private val pendingBackgroundImage: MutableState<PickedImage?>,
    private val currentOnProfileSaved: State<(() -> Unit)?>,
) : FlowCollector<ProfileEffect> {
    override suspend fun emit(effect: ProfileEffect) {
        when (effect) {
            is ProfileEffect.ShowError -> snackbarHostState.showSnackbar(effect.message)
            is ProfileEffect.ShowMessage -> snackbarHostState.showSnackbar(effect.message)
            is ProfileEffect.ProfileUpdated -> {
                val backgroundImage = effect.backgroundImage
                if (backgroundImage != null) {
                    // If the shown user changed, the whole update is dropped, the saved callback
                    // included.
                    if (currentBackgroundUserId.value != effect.userId) return

                    val store = profileBackgroundStore
                    if (store == null) {
                        snackbarHostState.showSnackbar("背景图保存能力暂不可用")
                        return
                    }
                    // runCatching turns a thrown save error into a snackbar instead of ending the
                    // flow collection.
                    val saveResult = runCatching { store.save(effect.userId, backgroundImage.bytes) }
                    if (saveResult.isFailure) {
                        snackbarHostState.showSnackbar("背景图保存失败，请重试")
                        return
                    }

                    // Re-read because save suspends and the shown user may change meanwhile; null
                    // also drops the result.
                    val currentUserIdAfterSave = currentBackgroundUserId.value
                    if (currentUserIdAfterSave == null || currentUserIdAfterSave != effect.userId) return

                    savedBackgroundBytes.value = backgroundImage.bytes
                    // Cleared only after a successful save, so a failed save keeps the pick for a
                    // retry.
                    pendingBackgroundImage.value = null
                }

                val onSaved = currentOnProfileSaved.value
                if (onSaved != null) {
                    onSaved()
                } else {
                    snackbarHostState.showSnackbar("资料已更新")
                }
            }
        }
    }
}
