/*
 * Saves invite image bytes to the photo library as a PNG, then shows the saver's result message.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.platform.PhotoLibrarySaver

internal suspend fun saveInviteImageTask(
    saver: PhotoLibrarySaver,
    bytes: ByteArray,
    chatCode: String,
    invite: GroupInviteLink,
    message: MutableState<String?>,
) {
    // The name joins the chat code and the invite expiry, so code A1 with expiresAtMs 5000 gives
    // shuibei_group_A1_5000.png.
    val fileName = "shuibei_group_${chatCode}_${invite.expiresAtMs}.png"
    val saved = saver.saveImageBytes(
        bytes,
        fileName,
        "image/png",
    )
    message.value = saved.message
}
