/*
 * Turns payment-channel reason codes into user-facing Chinese messages and supplies the button
 * styles used on group-buy checkout screens. The buttons take no shared state. Each one takes its
 * colors, shapes and sizes from the app theme objects, and each one passes its click callback
 * straight through to Material3 or to the core submit button.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * The match is on the nullable reason, so a null or unrecognized code falls through to the generic
 * "service unavailable, try later" message. The two configuration codes share a single message.
 */
fun groupBuyChannelStatus(reason: String?) = when (reason) {
    "WECHAT_CHANNEL_DISABLED" -> "微信支付暂未开放"
    "WECHAT_APP_ID_MISSING", "PRINCIPAL_NOT_CONFIGURED" -> "支付配置未完成，请稍后再试"
    "WECHAT_PAY_CHANNEL_INVALID" -> "微信支付配置异常，请稍后再试"
    "ALIPAY_CHANNEL_DISABLED" -> "支付宝支付暂未开放"
    "SCENE_NOT_AVAILABLE" -> "当前业务暂未开放在线支付"
    "FULFILLMENT_NOT_READY" -> "当前业务暂不支持在线支付"
    else -> "在线支付服务暂不可用，请稍后再试"
}

/**
 * Pill-shaped primary button. The min height is appended after the caller's modifier, so callers
 * can add size or padding while the theme's minimum height still applies.
 */
@Composable
fun GroupBuyButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = AppSizes.buttonMinHeight),
        enabled = enabled,
        shape = AppShapes.pill,
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.themePrimary, contentColor = AppColors.textPrimary),
    ) {
        Text(text = text, style = AppTypography.button)
    }
}

/**
 * Compact variant with a fixed 6dp corner radius and a 39dp min height. The disabled colors apply
 * whatever the value of secondary, so a disabled secondary button looks the same as a disabled
 * primary one.
 */
@Composable
fun GroupBuyDetailButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 39.dp),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (secondary) Color(0xFFFFFDF2) else AppColors.themePrimary,
            contentColor = AppColors.textPrimary,
            disabledContainerColor = Color(0xFFD8D5CF),
            disabledContentColor = AppColors.textHint,
        ),
        // Secondary buttons get an outline only while enabled.
        border = if (secondary && enabled) BorderStroke(AppBorders.divider, AppColors.themePrimary) else null,
        contentPadding = PaddingValues(horizontal = AppSpacing.small, vertical = AppSpacing.compact),
    ) {
        Text(
            text = text,
            textAlign = TextAlign.Center,
            style = AppTypography.button.copy(fontSize = 13.5.sp),
        )
    }
}

@Composable
private fun GroupBuySubmitButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, secondary: Boolean = false, onClick: () -> Unit) {
    // Arguments before secondary are passed by position, so they must stay in AppSubmitButton's
    // parameter order.
    AppSubmitButton(text, onClick, modifier, enabled, secondary = secondary)
}
