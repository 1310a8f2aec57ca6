/*
 * Lets the user pick an avatar image from a given source and returns it already cropped.
 */
package com.garderex.userapp.feature.profile

import com.garderex.userapp.core.platform.AvatarImagePicker
import com.garderex.userapp.core.platform.AvatarImageSource
import com.garderex.userapp.core.platform.PickedImage

/**
 * 触发头像选择与裁切。
 *
 * 返回已裁切的 [PickedImage]。
 */
suspend fun pickAvatar(source: AvatarImageSource): PickedImage? {
    // A new picker is built on every call, so no picker state carries over between picks.
    val picker: AvatarImagePicker = AvatarImagePicker()
    return picker.pickAndCrop(source)
}
