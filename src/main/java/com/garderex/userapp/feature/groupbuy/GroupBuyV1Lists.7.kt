/*
 * Renders group-buy status text as a colored pill, and an error message with a retry action. The
 * badge picks a text and background color pair from the status string and two flags, then applies
 * it through clip, background and padding. The error view centers the message above a button that
 * calls the caller's retry lambda. Neither composable keeps state, so both recompose only from
 * their parameters.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// Group buy composables: the status badge and the error view with its retry button.

// Centered, untrimmed line height used by the compact list badges.
private val groupBuyListLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None
)

@Composable
fun GroupBuyStatusBadge(status: String, amber: Boolean = false, listStyle: Boolean = false) {
    // When both listStyle and amber are set, this fixed pair wins over every status match, so even
    // a known status renders in it.
    val (textColor, containerColor) = if (listStyle && amber) {
        Color(0xFF8A6500) to Color(0xFFFFF4C5)
    } else if (listStyle) {
        when {
            status == "报名中" -> Color(0xFF248445) to Color(0xFFE9F8EE)
            status == "未开始" -> Color(0xFF7A5900) to Color(0xFFFFF3C4)
            status == "已成团" -> Color(0xFF2766B1) to Color(0xFFE9F2FF)
            // Any status containing this substring, or equal to the second label, shares one pair;
            // a status matching no branch falls to the grey pair.
            status.contains("退款") || status == "已散团" -> Color(0xFFB55720) to Color(0xFFFFF0E7)
            else -> Color(0xFF70747A) to Color(0xFFF0F1F2)
        }
    } else {
        val primary = when {
            amber -> AppColors.textGold
            status == "报名中" -> AppColors.success
            status == "已成团" -> AppColors.agreementLink
            status.contains("退款") || status == "已散团" -> AppColors.price
            status == "未开始" -> AppColors.textGold
            else -> AppColors.textSecondary
        }
        // Outside list style, the background is the text color at 10% alpha, except for amber,
        // which uses the fixed pale fill.
        primary to if (amber) Color(0xFFFFF4C5) else primary.copy(alpha = 0.1f)
    }
    Text(
        text = status,
        modifier = Modifier
            .clip(AppShapes.tag)
            .background(containerColor)
            .padding(
                horizontal = if (listStyle) 5.25.dp else AppSpacing.tiny,
                vertical = if (listStyle) 2.5.dp else AppSpacing.micro
            ),
        color = textColor,
        style = if (listStyle) {
            // Amber list badges get a larger font and line height, 11.5sp and 16sp, against 10.5sp
            // and 14sp for the others.
            AppTypography.assistLabel.copy(
                fontSize = if (amber) 11.5.sp else 10.5.sp,
                lineHeight = if (amber) 16.sp else 14.sp,
                lineHeightStyle = groupBuyListLineHeight
            )
        } else {
            AppTypography.assistLabel
        }
    )
}

@Composable
fun GroupBuyError(message: String, retry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppSpacing.cardContent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, style = AppTypography.body, color = AppColors.error)
        TextButton(onClick = retry) { Text("重试") }
    }
}
