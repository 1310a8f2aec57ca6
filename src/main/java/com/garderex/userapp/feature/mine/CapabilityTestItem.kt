/*
 * Every probe the capability tests cover: four permission requests, then six device features.
 */
package com.garderex.userapp.feature.mine

enum class CapabilityTestItem {
    CAMERA_PERMISSION,
    PHOTO_PERMISSION,
    MICROPHONE_PERMISSION,
    NOTIFICATION_PERMISSION,
    CAMERA_CAPTURE,
    PHOTO_SAVE,
    PHOTO_UPLOAD,
    FILE_PICK,
    AUDIO_RECORD,
    PAYMENT,
}
