/*
 * Models the parsed pieces the renderer draws: styled paragraphs, images by URL, and vertical
 * gaps.
 */
package com.garderex.userapp.core.util

internal sealed interface HtmlNode {
    data class Paragraph(
        val text: String,
        val style: HtmlTextStyle = HtmlTextStyle.Body,
    ) : HtmlNode
    data class Img(val url: String) : HtmlNode
    data object Spacing : HtmlNode
}
