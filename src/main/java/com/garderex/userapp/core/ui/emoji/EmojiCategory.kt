/*
 * Emoji panel categories, each carrying the tab title shown for it.
 */
package com.garderex.userapp.core.ui.emoji

enum class EmojiCategory(val title: String) {
    COMMON("常用"),
    BEI_XIAO_BAO("贝小宝"),
}
