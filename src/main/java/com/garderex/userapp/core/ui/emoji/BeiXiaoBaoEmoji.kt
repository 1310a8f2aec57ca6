/*
 * Defines a fixed set of sticker emojis, each with a key, a display remark and an image file found
 * under files/emoji. toImPayload turns one into a string map for an IM message, using the key as
 * both id and emojiKey.
 */
package com.garderex.userapp.core.ui.emoji

data class BeiXiaoBaoEmoji(
    val key: String,
    val remark: String,
    val fileName: String,
) {
    /**
     * Computed once per instance; e.g. "bxb_yeah.png" gives "files/emoji/bxb_yeah.png".
     */
    val resourcePath: String = "files/emoji/$fileName"
}

val BeiXiaoBaoEmojis: List<BeiXiaoBaoEmoji> = listOf(
    BeiXiaoBaoEmoji("wallet_empty", "钱包空空", "bxb_wallet_empty.png"),
    BeiXiaoBaoEmoji("yeah", "耶", "bxb_yeah.png"),
    BeiXiaoBaoEmoji("wow", "哇哦", "bxb_wow.png"),
    BeiXiaoBaoEmoji("eat_melon", "前排吃瓜", "bxb_eat_melon.png"),
    BeiXiaoBaoEmoji("wealth_arrives", "财运亨通", "bxb_wealth_arrives.png"),
    BeiXiaoBaoEmoji("cannot_afford", "买不起", "bxb_cannot_afford.png"),
    BeiXiaoBaoEmoji("flash_entrance", "闪亮登场", "bxb_flash_entrance.png"),
    BeiXiaoBaoEmoji("wealth_rolling", "财源滚滚", "bxb_wealth_rolling.png"),
    BeiXiaoBaoEmoji("richest", "我是首富", "bxb_richest.png"),
    BeiXiaoBaoEmoji("gold_price_up", "金价又涨了", "bxb_gold_price_up.png"),
    BeiXiaoBaoEmoji("shy", "人家害羞啦", "bxb_shy.png"),
    BeiXiaoBaoEmoji("love_you", "爱你哟", "bxb_love_you.png"),
)

fun BeiXiaoBaoEmoji.toImPayload(imageUrl: String = ""): Map<String, String> = mapOf(
    "id" to key,
    "emojiKey" to key,
    "emojiUrl" to imageUrl,
    "emojiRemark" to remark,
)
