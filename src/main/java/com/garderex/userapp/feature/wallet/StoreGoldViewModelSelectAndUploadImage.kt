/*
 * Lets the user pick an image, uploads it through depositRepository, and appends the returned
 * value to the mail or non-logistics image list chosen by forMail. It sets isUploading before the
 * upload and shows a progress toast, and it shows toasts on errors.
 */
package com.garderex.userapp.feature.wallet

import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.PickedImage
import kotlinx.coroutines.launch

internal fun StoreGoldViewModel.selectAndUploadImage(
    selectImage: suspend () -> PickedImage?,
    forMail: Boolean,
) {
    viewModelScope.launch {
        // A cancelled pick (null) ends the coroutine before any state changes.
        val picked = selectImage() ?: return@launch
        updateState {
            copy(isUploading = true)
        }
        sendEffect(StoreGoldEffect.ShowToast("图片上传中..."))
        when (val result = depositRepository.uploadGoldImage(picked.bytes, picked.fileName, picked.mimeType)) {
            is ApiResult.Success -> {
                updateState {
                    // Success appends rather than replaces, so repeated uploads add up in the
                    // list.
                    if (forMail) copy(mailImages = mailImages + result.data, isUploading = false)
                    else copy(nonLogisticsImages = nonLogisticsImages + result.data, isUploading = false)
                }
            }

            is ApiResult.Error -> {
                updateState { copy(isUploading = false) }
                // A blank server message falls back to a fixed failure text.
                sendEffect(StoreGoldEffect.ShowToast(result.message.ifBlank { "图片上传失败" }))
            }

            is ApiResult.NetworkError -> {
                updateState { copy(isUploading = false) }
                sendEffect(StoreGoldEffect.ShowToast(messageFor(result)))
            }

            else -> updateState { copy(isUploading = false) }
        }
    }
}
