package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.LiveShareInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to an empty string, so JSON missing any key still decodes, and the
 * domain model receives empty text.
 */
@Serializable
data class LiveShareInfoDto(
    val title: String = "",
    @SerialName("anchor_name") val anchorName: String = "",
    @SerialName("cover_img") val coverImg: String = "",
    @SerialName("share_url") val shareUrl: String = "",
    @SerialName("share_text") val shareText: String = "",
) {
    fun toDomain() = LiveShareInfo(
        title = title,
        anchorName = anchorName,
        coverImg = coverImg,
        shareUrl = shareUrl,
        shareText = shareText,
    )
}
