/*
 * Lets the user pick one image, uploads its bytes, file name and MIME type, and appends the
 * returned string to the image list. A failed result or a thrown exception both set the same
 * toast. The uploading flag is raised before picking and cleared in finally, so it resets on every
 * path.
 */
package com.garderex.userapp.feature.review

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun uploadPickedImage(
    imagePicker: ImagePicker,
    uploadImage: suspend (ByteArray, String, String) -> ApiResult<String>,
    uploading: MutableState<Boolean>,
    images: MutableState<List<String>>,
    toast: MutableState<String?>,
) {
    uploading.value = true
    try {
        val picked = imagePicker.pickImage()
        // A null pick means nothing was chosen, so nothing is uploaded and no toast is shown.
        if (picked != null) {
            val result = uploadImage(picked.bytes, picked.fileName, picked.mimeType)
            if (result is ApiResult.Success) {
                // A review holds at most 9 images
                if (images.value.size < 9) {
                    images.value = images.value + result.data
                }
            } else {
                toast.value = "图片上传失败"
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        toast.value = "图片上传失败"
    } finally {
        uploading.value = false
    }
}
