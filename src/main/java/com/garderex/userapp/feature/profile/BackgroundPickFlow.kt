/*
 * Runs one background pick for a fixed user. It raises the picking flag and awaits the picker. The
 * result is stored as the pending image only when an image came back and the shown user is still
 * the one the pick started for. A picker exception becomes a snackbar.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.coroutines.cancellation.CancellationException
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.platform.PickedImage

private class BackgroundPickFlow(
    private val isBackgroundPicking: MutableState<Boolean>,
    private val backgroundImagePicker: ImagePicker,
    private val userId: Long,
    private val currentBackgroundUserId: State<Long?>,
    private val pendingBackgroundImage: MutableState<PickedImage?>,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun pickBackgroundImage() {
        isBackgroundPicking.value = true
        try {
            val pickResult = runCatching { backgroundImagePicker.pickImage() }
            pickResult.onSuccess { pickedImage ->
                if (pickedImage != null && currentBackgroundUserId.value == userId) {
                    pendingBackgroundImage.value = pickedImage
                }
            }
            pickResult.onFailure {
                if (it is CancellationException) throw it
                snackbarHostState.showSnackbar("背景图选择失败，请重试")
            }
        } finally {
            // Reached after every outcome, including cancellation.
            isBackgroundPicking.value = false
        }
    }
}
