/*
 * Private building blocks for an article search screen: a footer for user results, a centred
 * end-of-list hint line, a picker that maps a number to a mock avatar, a count shortener and a
 * click modifier without visual feedback. They share no state. The composables only read theme
 * values. The modifier keeps a remembered interaction source for each call site.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.DrawableResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.mock_message_follow_avatar_1
import userapp.shared.generated.resources.mock_message_follow_avatar_2
import userapp.shared.generated.resources.mock_message_follow_avatar_3
import userapp.shared.generated.resources.mock_message_follow_avatar_4
import userapp.shared.generated.resources.mock_message_follow_avatar_5

/**
 * Both footer composables use this one colour, so changing it recolours every hint line together.
 */
private val HintText = AppColors.TextHint

// End-of-list block for the user results; shows a different line when there are no users at all.
@Composable
private fun UserEndBlock(empty: Boolean) {
    // The minimum height of 270dp keeps the footer tall even when it is the only content. The top
    // padding pushes the text down from the last result.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 270.dp)
            .background(AppColors.Surface)
            .padding(top = AppSpacing.Section),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Compact),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (empty) "- 暂无相关用户 -" else "- 已经到底啦 -",
            color = HintText,
            fontWeight = FontWeight.Medium,
            style = AppTypography.Hint,
        )
        // This suggestion line is shown whether or not any users were found. Only the first line
        // depends on empty.
        Text(
            text = "没有找到想搜的用户？试试在\"商品\"中搜索",
            color = HintText,
            style = AppTypography.AssistLabel,
        )
    }
}

/**
 * A single-line footer whose text the caller supplies. The box keeps a height of at least 54dp and
 * centres the text both ways.
 */
@Composable
private fun SearchEndText(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = HintText,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            style = AppTypography.Hint,
        )
    }
}

// Indexes 2 to 5 pick their own mock avatar; anything else falls back to the first one.
private fun avatarResource(index: Int): DrawableResource = when (index) {
    2 -> Res.drawable.mock_message_follow_avatar_2
    3 -> Res.drawable.mock_message_follow_avatar_3
    4 -> Res.drawable.mock_message_follow_avatar_4
    5 -> Res.drawable.mock_message_follow_avatar_5
    else -> Res.drawable.mock_message_follow_avatar_1
}

// Shortens counts to one decimal: "w" for ten-thousands, "k" for thousands.
private fun formatCount(value: Long): String = when {
    // Integer division truncates rather than rounds: 19,999 gives "1.9w", and exactly 10,000 gives
    // "1.0w". Negative values fall through to the plain string.
    value >= 10_000 -> "${value / 10_000}.${value % 10_000 / 1_000}w"
    // For example, 1,050 gives "1.0k" and 9,999 gives "9.9k".
    value >= 1_000 -> "${value / 1_000}.${value % 1_000 / 100}k"
    else -> value.toString()
}

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // The source is remembered so it persists across recompositions instead of being recreated
    // each time.
    val interactionSource = remember { MutableInteractionSource() }
    // With indication set to null, no ripple or press highlight is drawn, but onClick still runs
    // on each tap.
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
