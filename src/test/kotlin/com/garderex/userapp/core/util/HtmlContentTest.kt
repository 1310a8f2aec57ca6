/*
 * Checks parseHtmlNodes, which turns an HTML fragment into an ordered list of paragraph, spacing
 * and image nodes. It also checks toSafeUserMessage, which picks user-facing text out of an error
 * string or falls back to a given default.
 */
package com.garderex.userapp.core.util

import org.junit.Assert.assertEquals
import org.junit.Test

class HtmlContentTest {

    @Test
    fun parsesHeadingsStrongTextSpacingAndImagesInOrder() {
        // The script and the comment produce no node and entities are decoded. A paragraph
        // containing strong text becomes one Strong paragraph, and <p><br></p> becomes Spacing.
        val html = "<h2>Title</h2><p>Gold &amp; <strong>silver</strong></p><p><br></p>" +
            "<script>var a = 1;</script><!-- note --><img class=\"x\" src=\"https://img.example/a.png\"><p>End &lt;3</p>"
        assertEquals(
            listOf(
                HtmlNode.Paragraph("Title", HtmlTextStyle.Heading),
                HtmlNode.Paragraph("Gold & silver", HtmlTextStyle.Strong),
                HtmlNode.Spacing,
                HtmlNode.Img("https://img.example/a.png"),
                HtmlNode.Paragraph("End <3", HtmlTextStyle.Body),
            ),
            parseHtmlNodes(html),
        )
    }

    @Test
    fun plainTextAndLineBreaksBecomeBodyParagraphs() {
        assertEquals(
            listOf(HtmlNode.Paragraph("one"), HtmlNode.Paragraph("two")),
            parseHtmlNodes("one<br/>two"),
        )
        // Whitespace-only input yields an empty list.
        assertEquals(emptyList<HtmlNode>(), parseHtmlNodes("  "))
    }

    @Test
    fun userMessagesComeFromErrorBodiesAndHideTechnicalText() {
        assertEquals("库存不足", """{"code":500,"message":"库存不足"}""".toSafeUserMessage())
        // A body with code 401 and no message maps to the fixed session-expired text.
        assertEquals("登录状态已失效，请重新登录", """{"code":401}""".toSafeUserMessage())
        // Stack-trace text is hidden and the supplied fallback is returned instead.
        assertEquals(
            "加载失败",
            "java.lang.IllegalStateException: boom\n\tat com.example.Foo.bar(Foo.kt:12)".toSafeUserMessage("加载失败"),
        )
    }
}
