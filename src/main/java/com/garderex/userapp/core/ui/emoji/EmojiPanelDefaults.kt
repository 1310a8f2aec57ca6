/*
 * Preset panel configurations: chat shows both categories, comments only the common set, and live
 * uses the common set plus live-room emojis, seven columns and live styling.
 */
package com.garderex.userapp.core.ui.emoji

object EmojiPanelDefaults {
    val Chat = EmojiPanelConfig(
        categories = listOf(EmojiCategory.COMMON, EmojiCategory.BEI_XIAO_BAO),
    )

    val Comment = EmojiPanelConfig(
        categories = listOf(EmojiCategory.COMMON),
    )

    val Live = EmojiPanelConfig(
        categories = listOf(EmojiCategory.COMMON),
        live = liveRoomEmojis,
        columns = 7,
        appearance = EmojiPanelAppearance.LIVE,
    )
}
