/*
 * Turns rule HTML into styled text lines and draws a horizontally scrolling row of group tabs.
 * GroupBuyRuleText memoizes parseGroupRuleLines per html string and renders each GroupRuleLine in
 * red and centered when it is emphasized. GroupTabs keeps no selection state of its own: the
 * caller owns selectedIndex, receives both the tapped position and its group id through onSelect,
 * and passes the new index back in.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_tab_active

/**
 * Text color for the selected tab; unselected tabs use AppColors.textSecondary.
 */
private val GroupText = AppColors.textBody

/**
 * Renders the HTML rule text as styled lines: red lines are emphasized and centered,
 * centered lines keep their alignment.
 */
@Composable
private fun GroupBuyRuleText(html: String) {
    // Keyed on html, so parsing reruns only when the rule text changes, not on every
    // recomposition.
    val lines = remember(html) { parseGroupRuleLines(html) }
    lines.forEach { line ->
        Text(
            text = line.text,
            modifier = Modifier.fillMaxWidth(),
            color = if (line.emphasized) Color(0xFFFF0000) else Color(0xFF555555),
            fontWeight = if (line.emphasized) FontWeight.Medium else FontWeight.Normal,
            textAlign = if (line.centered || line.emphasized) TextAlign.Center else TextAlign.Start,
            lineHeight = AppTypography.assistLabel.lineHeight,
            style = AppTypography.assistLabel,
        )
    }
}

/**
 * Splits the rule HTML into lines: by <p> blocks, else by <div> blocks, else by line breaks.
 * Tags are stripped and common entities decoded; the raw markup decides emphasis and centering.
 */
private fun parseGroupRuleLines(html: String): List<GroupRuleLine> {
    // Blank input yields a single unstyled placeholder line instead of an empty list.
    if (html.isBlank()) return listOf(GroupRuleLine("团购规则加载中...", false, false))
    val paragraphRegex = Regex("<p\\b[^>]*>[\\s\\S]*?</p>", RegexOption.IGNORE_CASE)
    val divRegex = Regex("<div\\b[^>]*>[\\s\\S]*?</div>", RegexOption.IGNORE_CASE)
    // Paragraphs take priority. Div blocks are used only when no <p> block exists, and splitting
    // on <br> only when neither exists. Text outside the matched blocks is ignored. For example,
    // "a<br>b" becomes the chunks "a" and "b".
    val chunks = paragraphRegex.findAll(html).map { it.value }.toList().ifEmpty {
        if (divRegex.containsMatchIn(html)) {
            divRegex.findAll(html).map { it.value }.toList()
        } else {
            html.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n").split('\n')
        }
    }
    // Each chunk is reduced to visible text. Inner <br> tags become newlines, all other tags are
    // removed, six common entities are decoded and the result is trimmed.
    val parsed = chunks.mapNotNull { chunk ->
        val clean = chunk.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]*>"), "")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .trim()
        // Chunks that are empty once tags are gone, such as <p><br></p>, produce no line.
        if (clean.isBlank()) return@mapNotNull null
        // Styling is read from the raw lowercased chunk, so a red or centered style on any nested
        // tag marks the whole line. For example, <p><span style="color:#FF0000">x</span></p> is
        // emphasized.
        val style = chunk.lowercase()
        GroupRuleLine(
            text = clean,
            emphasized = style.contains("#ff0000") || style.contains("#f00") || style.contains("color:red") || style.contains("color: red") || Regex("rgb\\(\\s*255\\s*,\\s*0\\s*,\\s*0\\s*\\)").containsMatchIn(style),
            centered = style.contains("text-align:center") || style.contains("text-align: center"),
        )
    }
    // If every chunk was blank, this falls back to the same placeholder used for blank input.
    return parsed.ifEmpty { listOf(GroupRuleLine("团购规则加载中...", false, false)) }
}

@Composable
fun GroupTabs(
    groups: List<Pair<Int, String>>,
    selectedIndex: Int,
    onSelect: (Int, Int) -> Unit,
) {
    // With no groups, a single tab with id -1 is shown at index 0, so the row is never empty.
    val displayGroups = groups.ifEmpty { listOf(-1 to "全部") }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.section),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tab counts as selected by its position matching selectedIndex, not by its id.
        displayGroups.forEachIndexed { index, (id, name) ->
            val selected = selectedIndex == index
            Column(
                modifier = Modifier.noRippleClickable { onSelect(index, id) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    name,
                    color = if (selected) GroupText else AppColors.textSecondary,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    style = AppTypography.sectionTitle,
                )
                Spacer(Modifier.height(AppSpacing.micro))
                // The selected tab shows a 32×8 dp indicator image under its label.
                if (selected) {
                    Image(
                        painter = painterResource(Res.drawable.group_tab_active),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier.width(32.dp).height(8.dp),
                    )
                } else {
                    // Unselected tabs get a spacer of AppSpacing.small in place of the indicator.
                    Spacer(Modifier.height(AppSpacing.small))
                }
            }
        }
    }
}
