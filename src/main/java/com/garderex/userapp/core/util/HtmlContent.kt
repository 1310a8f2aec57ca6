/*
 * Turns an HTML string into a flat list of image, text and spacing nodes and draws them as Compose
 * elements. parseHtmlNodes first removes script, style, head and title blocks and comments, then
 * splits the markup at each img tag. appendParagraph turns the text between images into paragraphs
 * by swapping heading, bold and empty-paragraph tags for marker characters, stripping tags,
 * unescaping entities and splitting on newlines. HtmlContent caches the list for each html value
 * and emits every node directly into the caller's layout.
 */
package com.garderex.userapp.core.util

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import coil3.compose.AsyncImage

import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import kotlin.text.Regex
import kotlin.text.RegexOption

@Composable
fun HtmlContent(
    html: String,
    modifier: Modifier = Modifier,
    color: Color = AppColors.textSecondary,
    style: TextStyle = AppTypography.body,
) {
    // Parsing reruns only when html changes; each node is a sibling, and every one of them gets
    // the same modifier.
    val nodes = rememberHtmlNodes(html)
    nodes.forEach { node ->
        when (node) {
            is HtmlNode.Img -> AsyncImage(
                model = node.url,
                contentDescription = null,
                contentScale = ContentScale.FillWidth,
                modifier = modifier.fillMaxWidth(),
            )
            is HtmlNode.Paragraph -> {
                val isTitle = node.style == HtmlTextStyle.Heading
                Text(
                    text = node.text,
                    color = color,
                    style = htmlParagraphTextStyle(node.style, style),
                    modifier = modifier
                        .fillMaxWidth()
                        .padding(vertical = if (isTitle) AppSpacing.tiny else AppSpacing.none),
                )
            }
            HtmlNode.Spacing -> Spacer(
                modifier = modifier
                    .fillMaxWidth()
                    .height(AppSpacing.small),
            )
        }
    }
}

/**
 * Body and Strong keep the caller's style and only set the weight; Heading ignores it and uses the
 * page title style in bold.
 */
internal fun htmlParagraphTextStyle(style: HtmlTextStyle, bodyTextStyle: TextStyle = AppTypography.body): TextStyle {
    return when (style) {
        HtmlTextStyle.Body -> bodyTextStyle.copy(fontWeight = FontWeight.Normal)
        HtmlTextStyle.Strong -> bodyTextStyle.copy(fontWeight = FontWeight.Bold)
        HtmlTextStyle.Heading -> AppTypography.pageTitle.copy(fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun rememberHtmlNodes(html: String): List<HtmlNode> {
    return remember(html) { parseHtmlNodes(html) }
}

internal fun parseHtmlNodes(html: String): List<HtmlNode> {
    // Blank or whitespace-only input yields no nodes, so nothing is drawn.
    if (html.isBlank()) return emptyList()
    val sanitized = html.removeNonContentBlocks()

    val nodes = mutableListOf<HtmlNode>()
    // Captures a single- or double-quoted src; an img without one does not match and is later
    // deleted as an ordinary tag.
    val imgRegex = Regex("<img[^>]*?\\ssrc\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", RegexOption.IGNORE_CASE)
    var cursor = 0

    imgRegex.findAll(sanitized).forEach { match ->
        nodes.appendParagraph(sanitized.substring(cursor, match.range.first))
        // Entities in the URL are decoded, so &amp; in a query string becomes &; a blank src adds
        // no image.
        unescapeHtml(match.groupValues[1]).trim()
            .takeIf { it.isNotBlank() }
            ?.let { nodes += HtmlNode.Img(it) }
        // range.last is inclusive, so the next fragment starts just past the closing >.
        cursor = match.range.last + 1
    }

    nodes.appendParagraph(sanitized.substring(cursor))
    return nodes
}

private fun MutableList<HtmlNode>.appendParagraph(fragment: String) {
    // Example: "<p>Hi <b>there</b></p>" becomes a newline, Hi, the strong marker, there, the end
    // marker and a newline; after the split, the only non-empty line holds a strong marker, so "Hi
    // there" becomes one Strong paragraph. The markers survive stripTags because they are not
    // inside angle brackets.
    fragment
        .replace(EMPTY_BLOCK_REGEX, "\n$SPACING_MARKER\n")
        .replace(HEADING_OPEN_REGEX, HEADING_MARKER)
        .replace(HEADING_CLOSE_REGEX, MARKER_END)
        .replace(STRONG_OPEN_REGEX, STRONG_MARKER)
        .replace(STRONG_CLOSE_REGEX, MARKER_END)
        .replace(BLOCK_OPEN_REGEX, "\n")
        .replace(BLOCK_CLOSE_REGEX, "\n")
        .let(::stripTags)
        .let(::unescapeHtml)
        .split('\n')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .forEach { value ->
            if (value == SPACING_MARKER) {
                add(HtmlNode.Spacing)
                return@forEach
            }

            // Style applies per line: a heading marker wins over a strong marker, and a marker
            // anywhere styles the whole line.
            val style = when {
                value.contains(HEADING_MARKER) -> HtmlTextStyle.Heading
                value.contains(STRONG_MARKER) -> HtmlTextStyle.Strong
                else -> HtmlTextStyle.Body
            }
            val text = value
                .replace(HEADING_MARKER, "")
                .replace(STRONG_MARKER, "")
                .replace(MARKER_END, "")
                .trim()
            // Lines that held only markers, such as an empty <b></b>, produce no paragraph.
            if (text.isNotEmpty()) {
                add(HtmlNode.Paragraph(text, style))
            }
        }
}

/**
 * Runs before the img search, so images and text inside scripts, styles, head, title or comments
 * never become nodes.
 */
private fun String.removeNonContentBlocks(): String {
    return replace(NON_CONTENT_BLOCK_REGEX, "")
        .replace(HTML_COMMENT_REGEX, "")
}

/**
 * Line-ending tags become newlines first; every other tag is then deleted, which leaves the text
 * and the marker characters.
 */
private fun stripTags(value: String): String {
    return value
        .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("</tr>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("</(?:ul|ol)>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("</h[1-6]>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("<[^>]*>"), "")
}

/**
 * &amp; is decoded last so that an escaped entity stays literal: &amp;lt; becomes &lt;, not <.
 */
private fun unescapeHtml(value: String): String {
    return value
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("&ldquo;", "\u201C")
        .replace("&rdquo;", "\u201D")
        .replace("&hellip;", "\u2026")
        .replace("&mdash;", "\u2014")
        .replace("&amp;", "&")
}

// Inline markers that keep heading/strong styling and spacing through tag stripping.
private const val HEADING_MARKER = "\u0001"
private const val MARKER_END = "\u0003"
private const val SPACING_MARKER = "\u0004"
private const val STRONG_MARKER = "\u0002"
private val BLOCK_REGEX_OPTIONS = setOf(RegexOption.IGNORE_CASE)
/**
 * The backreference requires the matching closing tag, and the lazy body stops at the first one.
 */
private val NON_CONTENT_BLOCK_REGEX = Regex(
    "<(script|style|head|title)\\b[^>]*>[\\s\\S]*?</\\1>",
    BLOCK_REGEX_OPTIONS,
)
private val HTML_COMMENT_REGEX = Regex("<!--[\\s\\S]*?-->", BLOCK_REGEX_OPTIONS)
/**
 * A <p> holding only whitespace, &nbsp; or <br> becomes a spacing marker on its own line, so
 * <p>&nbsp;</p> gives one Spacing node.
 */
private val EMPTY_BLOCK_REGEX = Regex("<p\\b[^>]*>(?:\\s|&nbsp;|<br\\s*/?>)*</p>", BLOCK_REGEX_OPTIONS)
private val HEADING_OPEN_REGEX = Regex("<h[1-6]\\b[^>]*>", RegexOption.IGNORE_CASE)
private val HEADING_CLOSE_REGEX = Regex("</h[1-6]>", RegexOption.IGNORE_CASE)
private val STRONG_OPEN_REGEX = Regex("<(?:strong|b)\\b[^>]*>", RegexOption.IGNORE_CASE)
private val STRONG_CLOSE_REGEX = Regex("</(?:strong|b)>", RegexOption.IGNORE_CASE)
private val BLOCK_OPEN_REGEX = Regex("<(?:p|div|li|section|blockquote)\\b[^>]*>", RegexOption.IGNORE_CASE)
private val BLOCK_CLOSE_REGEX = Regex("</(?:p|div|li|section|blockquote)>", RegexOption.IGNORE_CASE)
