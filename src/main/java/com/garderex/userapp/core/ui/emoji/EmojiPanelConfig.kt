/*
 * What an emoji panel shows: its categories and the first one selected, the text emoji of the
 * common grid (the standard set plus any extra ones, such as the live-room set), the number of
 * columns of that grid and the appearance.
 */
package com.garderex.userapp.core.ui.emoji

class EmojiPanelConfig(
    val categories: List<EmojiCategory>,
    live: List<String> = emptyList(),
    columns: Int = 8,
    val appearance: EmojiPanelAppearance = EmojiPanelAppearance.LIGHT,
    val initialCategory: EmojiCategory = categories.first(),
) {
    val commonEmojis: List<String> = commonEmojiSet + live
    val commonColumns: Int = columns
}

private val commonEmojiSet: List<String> = listOf(
    "😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😎",
    "🤔", "😏", "😢", "😭", "😡", "😱", "😴", "🤗",
    "👍", "👎", "👏", "🙏", "💪", "👌", "✌️", "🤝",
    "❤️", "💔", "🌹", "🎉", "🔥", "💰", "💎", "🏆",
)

/** Extra emoji of the live room: applause, gifts and gold. */
val liveRoomEmojis: List<String> = listOf("🎁", "🥇", "🪙", "💯", "🚀", "👑", "🧧")
