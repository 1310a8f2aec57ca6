/*
 * Holds the content of one share and derives two outputs from it: plain text for copying, and a
 * WeChat webpage share request whose fields are trimmed and given fallbacks.
 */
package com.garderex.userapp.core.share

import com.garderex.userapp.core.platform.WeChatShareScene
import com.garderex.userapp.core.platform.WeChatWebpageShare

data class AppShareContent(
    val title: String,
    val description: String,
    val url: String,
    val text: String = "",
    val thumbnailUrl: String = "",
    val thumbnailResourcePath: String = "",
) {
    /** 文本为空白时，用标题和链接拼出可复制的内容。 */
    fun copyText(): String = text.ifBlank {
        // If title is " Deal " and url is empty, the result is "Deal"; if both are set, they
        // appear on two lines.
        listOf(title, url)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .joinToString("\n")
    }

    fun toWeChatWebpageShare(scene: WeChatShareScene): WeChatWebpageShare? {
        val link = url.trim()
        // Without a link there is nothing for WeChat to open, so callers get null.
        if (link.isEmpty()) return null
        val shareTitle = title.trim().ifEmpty { "水贝搬运工" }
        val shareDescription = description.trim().ifEmpty { shareTitle }
        return WeChatWebpageShare(
            title = shareTitle,
            description = shareDescription,
            webpageUrl = link,
            thumbnailUrl = thumbnailUrl.trim(),
            scene = scene,
            thumbnailResourcePath = thumbnailResourcePath.trim(),
        )
    }
}
