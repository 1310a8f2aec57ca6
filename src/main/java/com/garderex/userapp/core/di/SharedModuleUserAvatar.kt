/*
 * Uploads the picked image's bytes, name and MIME type through uploadApi and returns only the
 * resulting remote URL.
 */
package com.garderex.userapp.core.di

import com.garderex.userapp.core.platform.PickedImage

/** 用户头像上传：走通用图片上传接口，返回远程 URL。 */
suspend fun SharedModule.uploadUserAvatar(image: PickedImage): String {
    val uploaded = uploadApi.uploadImage(image.bytes, image.fileName, image.mimeType, 7, "user")
    return uploaded.url
}
