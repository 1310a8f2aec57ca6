/*
 * Private UI helpers for the settings sub-screens: a team-description lookup, an empty-state
 * placeholder, a pill-shaped dialog button, a centered tip overlay and a ripple-free click
 * modifier. DialogButton takes its click handling from noRippleClickable. ToastOverlay is a
 * BoxScope extension, so it can only be called inside a Box, where it aligns to the centre.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppTypography

private val Danger = Color(0xFFF52929)

// The technical team gets no description.
private fun customerTeamDescription(name: String): String? = when {
    name.contains("销售") -> "处理订单异常、支付问题、退换货、售后服务与投诉建议"
    name.contains("回收") -> "处理回收预约、上门取件、物品估价等相关咨询"
    name.contains("技术") -> null
    else -> "提供业务咨询与相关服务"
}

@Composable
private fun EmptyHint(text: String) {
    // Only the message varies between callers; the type and title are fixed.
    CommonStatusContent(
        type = CommonStatusType.EMPTY,
        modifier = Modifier.fillMaxSize(),
        title = "暂无数据",
        message = text,
    )
}

@Composable
private fun DialogButton(
    text: String,
    background: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The height is a minimum of 44 dp, so wrapped text can grow the button. Clipping comes before
    // the background so the fill follows the pill shape. The border colour is chosen by exact
    // equality with Danger: a Danger fill gets a matching border, and any other fill gets the
    // strong border.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(AppShapes.pill)
            .background(background)
            .border(AppBorders.standard, if (background == Danger) Danger else AppColors.borderStrong, AppShapes.pill)
            .noRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = contentColor, style = AppTypography.compactAction, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

@Composable
private fun BoxScope.ToastOverlay(message: String?) {
    // A null message draws nothing, so clearing the state hides the tip.
    if (message != null) {
        AppTip(message, modifier = Modifier.align(Alignment.Center))
    }
}

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // remember keeps one interaction source across recompositions. Setting indication to null
    // removes the ripple, while clicks still reach onClick.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
