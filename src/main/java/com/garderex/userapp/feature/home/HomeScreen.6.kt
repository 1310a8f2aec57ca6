/*
 * Builds two parts of the home screen header: a tab label whose gold underline marks the selected
 * tab, and a pill-shaped search bar that only reports taps. Both take their colours, shapes,
 * spacing and type from the shared theme objects and hold no state. The caller decides which tab
 * is active and what each click does.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_home_search_vector

/**
 * Short names for theme colours used by both composables below.
 */
private val TextDark = AppColors.textPrimary
private val TextHint = AppColors.textHint
private val Gold = AppColors.actionGold
/**
 * Draws one top tab from the active flag it is given, so changing the selection means the caller
 * recomposes it with new flags.
 */
@Composable
private fun HomeTopTabItem(text: String, active: Boolean, testTag: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.testTag(testTag).semantics {
            // Reports the active flag to accessibility services and UI tests as the selected
            // state, matching the bold label and the gold bar.
            selected = active
        }.noRippleClickable(onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the font weight depends on active; the 1 dp offset moves the drawn text down
        // without changing the space the layout gives it.
        Text(
            text = text,
            color = TextDark,
            style = AppTypography.sectionTitle,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            lineHeight = AppTypography.proportionalLineHeight,
            modifier = Modifier.offset(y = 1.dp),
        )
        // The spacer and the 16 by 3 dp bar are always laid out, so active and inactive tabs have
        // the same height.
        Spacer(Modifier.height(AppSpacing.micro))
        // Underline indicator, visible only for the active tab
        Box(
            Modifier
                .width(16.dp)
                .height(3.dp)
                .clip(AppShapes.tag)
                .background(if (active) Gold else Color.Transparent),
        )
    }
}

@Composable
private fun SearchBar(onClick: () -> Unit) {
    // Modifier order matters here. The outer padding comes before clip and background, so the pill
    // is inset by AppSpacing.large. Clickable comes after the clip, so the touch area follows the
    // pill. The last padding insets the icon and hint inside it. heightIn sets only a 26 dp
    // minimum.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.large)
            .offset(y = 2.dp)
            .heightIn(min = 26.dp)
            .clip(AppShapes.pill)
            .background(AppColors.surface)
            .border(AppBorders.standard, AppColors.outline, AppShapes.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.medium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so contentDescription is null and screen readers skip it.
        Image(
            painter = painterResource(Res.drawable.figma_home_search_vector),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
        )
        Spacer(Modifier.width(AppSpacing.compact))
        // Fixed placeholder text: the bar has no text field, so nothing can be typed here.
        Text("请输入黄金名称", color = TextHint, style = AppTypography.hint)
    }
}
