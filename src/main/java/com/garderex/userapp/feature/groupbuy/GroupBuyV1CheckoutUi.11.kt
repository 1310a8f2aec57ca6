/*
 * Draws one tappable group-buy option row from the caller's title, optional subtitle, optional
 * icon and flags, and reports taps through onClick. The row keeps no state, so the caller must
 * update selected after onClick for the check image to change.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_select
import userapp.shared.generated.resources.group_select_active

// A selectable option row with a title, an optional subtitle, an optional leading
// icon and a check image; dimmed and not clickable when disabled.
@Composable
internal fun GroupBuyOption(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    // The alpha and clickable modifiers come before padding, so the dimming and the touch area
    // cover the padded space as well. When enabled is false, the row draws at 60% opacity and
    // ignores taps. The 58 dp minimum keeps rows the same height with or without a subtitle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .alpha(if (enabled) 1f else 0.6f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 0.dp, vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null icon draws nothing, and spacedBy then puts a gap only between the text column and
        // the image.
        icon?.invoke()
        // weight(1f) takes all leftover width and pushes the check image to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = AppTypography.body, color = AppColors.textPrimary)
            // isNotBlank hides both an empty subtitle and one made only of whitespace.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    style = AppTypography.hint,
                    color = AppColors.textSecondary
                )
            }
        }
        // The content description changes with selected, so screen readers announce the state.
        Image(
            painter = painterResource(if (selected) Res.drawable.group_select_active else Res.drawable.group_select),
            contentDescription = if (selected) "已选择" else "未选择",
            modifier = Modifier.size(AppSizes.iconMedium)
        )
    }
}
