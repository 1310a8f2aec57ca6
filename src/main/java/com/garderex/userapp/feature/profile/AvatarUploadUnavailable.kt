package com.garderex.userapp.feature.profile

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.PickedImage

/**
 * 上传已裁切的头像。
 *
 * 目前不做上传，直接返回提示错误。
 */
suspend fun avatarUploadUnavailable(image: PickedImage): ApiResult<String> =
    ApiResult.Error(
        code = -1,
        message = "头像上传服务暂不可用",
    )
