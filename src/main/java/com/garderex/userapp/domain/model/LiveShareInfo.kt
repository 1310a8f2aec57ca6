/*
 * Immutable bundle of text, image and link for sharing one live stream.
 */
package com.garderex.userapp.domain.model

data class LiveShareInfo(
    val title: String,
    val anchorName: String,
    val coverImg: String,
    val shareUrl: String,
    val shareText: String,
)
