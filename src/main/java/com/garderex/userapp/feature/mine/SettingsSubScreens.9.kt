/*
 * Draws the customer service team card for the settings screens, plus a full-screen load-error
 * state. CustomerTeamRow derives everything it shows from the team's name: the icon through
 * customerServiceIcon, the title with a fallback, and an optional description line. The caller
 * supplies the click handler and any trailing widget. The error composable passes its message to
 * CommonStatusContent, which also picks the status type from that message.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.CustomerServiceTeam
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.customer_recycle
import userapp.shared.generated.resources.customer_team
import userapp.shared.generated.resources.customer_tech

/**
 * The card fill is fixed white whatever the theme. TextDark is shared by the title and, at 75%
 * alpha, by the description.
 */
private val CardBg = Color.White
private val TextDark = AppColors.textPrimary

/**
 * 客服团队卡片行，整卡可点击。
 *
 * @param trailingContent 可选，显示在卡片右侧顶部
 */
@Composable
fun CustomerTeamRow(
    team: CustomerServiceTeam,
    trailingContent: @Composable (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Clipping comes before background, so the white fill follows the large card shape. Padding is
    // applied after the click modifier, so taps in the padded border also trigger onClick.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(AppShapes.largeCard)
        .background(CardBg)
        .noRippleClickable(onClick = onClick)
        .padding(AppSpacing.large)

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(customerServiceIcon(team.name)),
            contentDescription = null,
            modifier = Modifier
                .size(56.dp)
                .clip(AppShapes.circle),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // weight(1f) gives the text column all the leftover width. This keeps trailing content at
        // the right edge and makes long names ellipsize instead of pushing it out.
        Column(modifier = Modifier.weight(1f)) {
            // A blank name such as "  " shows "客服". The icon still uses the raw name and falls
            // back to the team icon.
            Text(
                team.name.ifBlank { "客服" },
                style = AppTypography.sectionTitle,
                color = TextDark,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val description = customerTeamDescription(team.name)
            // When there is no description, both the spacer and the text are skipped, so no empty
            // gap is left under the title.
            if (description != null) {
                Spacer(Modifier.height(AppSpacing.compact))
                Text(
                    description,
                    style = AppTypography.hint,
                    color = TextDark.copy(alpha = 0.75f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (trailingContent != null) {
            Spacer(Modifier.width(AppSpacing.small))
            // Top alignment overrides the row's centered alignment and pins the trailing content
            // to the card's upper corner.
            Box(modifier = Modifier.align(Alignment.Top)) {
                trailingContent()
            }
        }
    }
}

@Composable
private fun CustomerLoadError(message: String?, onRetry: () -> Unit) {
    // The first argument of inferCommonStatusType is always empty. A null message becomes "" for
    // the type check but is passed to CommonStatusContent unchanged.
    CommonStatusContent(
        type = inferCommonStatusType("", message.orEmpty()),
        message = message,
        onRetry = onRetry,
        modifier = Modifier.fillMaxSize(),
    )
}

/** 按客服名称映射图标。 */
private fun customerServiceIcon(name: String): DrawableResource = when {
    // The checks run in order, so a name containing both 回收 and 技术 gets the recycle icon. Any
    // other name, including a blank one, gets the team icon.
    name.contains("回收") -> Res.drawable.customer_recycle
    name.contains("技术") -> Res.drawable.customer_tech
    else -> Res.drawable.customer_team
}
