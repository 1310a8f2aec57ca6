/*
 * Uploads a picked image by passing its bytes, file name and MIME type to the shared module's
 * article repository, returning that call's ApiResult unchanged.
 */
package com.garderex.userapp.ui.navigation

import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.PickedImage

class UploadPickedImage(
    private val sharedModule: SharedModule,
) {
    suspend operator fun invoke(image: PickedImage): ApiResult<String> =
        sharedModule.articleRepository().uploadImage(image.bytes, image.fileName, image.mimeType)
}
