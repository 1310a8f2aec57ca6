/*
 * Chooses whether AvatarImagePicker takes a camera photo or uses a gallery image.
 */
package com.garderex.userapp.core.platform

enum class AvatarImageSource {
    CAMERA,
    GALLERY,
}
