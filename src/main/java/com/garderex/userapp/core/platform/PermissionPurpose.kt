/*
 * Ties each reason the app may ask for a device permission to the permission it needs and the text
 * shown to the user, and gives each permission a short display label. Several purposes share one
 * permission, so forPermission picks a single generic purpose when a caller has no more specific
 * reason.
 */
package com.garderex.userapp.core.platform

enum class PermissionPurpose(
    val permission: AppPermission,
    val explanation: String,
    val requiresConfirmation: Boolean = false,
) {
    SCAN_EXPRESS_BARCODE(
        permission = AppPermission.CAMERA,
        explanation = "扫描快递单上的条形码，自动填写快递单号。",
    ),
    TAKE_AVATAR(
        permission = AppPermission.CAMERA,
        explanation = "拍一张照片，用作你的头像或群头像。",
    ),
    TAKE_PHOTO(
        permission = AppPermission.CAMERA,
        explanation = "拍摄并上传你选择的图片。",
    ),
    SELECT_AVATAR(
        permission = AppPermission.PHOTOS,
        explanation = "从相册选一张照片，用作你的头像或群头像。",
    ),
    SAVE_PHOTO(
        permission = AppPermission.PHOTOS,
        explanation = "把你选择保存的图片存到手机相册。",
    ),
    SELECT_PHOTO(
        permission = AppPermission.PHOTOS,
        explanation = "从相册选择你要上传的图片。",
    ),
    RECORD_AUDIO(
        permission = AppPermission.MICROPHONE,
        explanation = "录下你要发送的语音消息。",
    ),
    NOTIFICATIONS(
        permission = AppPermission.NOTIFICATIONS,
        explanation = "接收你已开启的消息通知。",
    ),
    /**
     * The two web purposes are the only ones that set requiresConfirmation, and their explanation
     * is worded as a question.
     */
    WEB_CAMERA(
        permission = AppPermission.CAMERA,
        explanation = "当前网页需要使用相机拍照或拍视频，是否继续？",
        requiresConfirmation = true,
    ),
    WEB_MICROPHONE(
        permission = AppPermission.MICROPHONE,
        explanation = "当前网页需要使用麦克风录音或进行语音交流，是否继续？",
        requiresConfirmation = true,
    );

    companion object {
        /**
         * The when is an expression with no else branch, so every AppPermission value needs a case
         * here. CAMERA maps to TAKE_PHOTO rather than to the barcode or avatar purposes.
         */
        fun forPermission(permission: AppPermission): PermissionPurpose = when (permission) {
            AppPermission.CAMERA -> TAKE_PHOTO
            AppPermission.MICROPHONE -> RECORD_AUDIO
            AppPermission.PHOTOS -> SELECT_PHOTO
            AppPermission.NOTIFICATIONS -> NOTIFICATIONS
        }
    }
}

/**
 * Gives the short label for each permission, with exactly one label per value.
 */
val AppPermission.displayName: String
    get() = when (this) {
        AppPermission.CAMERA -> "相机"
        AppPermission.MICROPHONE -> "麦克风"
        AppPermission.PHOTOS -> "相册"
        AppPermission.NOTIFICATIONS -> "通知"
    }
