/*
 * Draws the small icons used on the recharge screen: a two-stroke check mark on a Canvas, and a
 * 32dp icon for each recharge method. Bank transfer gets a gold circle holding a white bank glyph.
 * The two YIKE methods share one online-pay image, and every other method falls back to a single
 * default image. Colors come from the file-level aliases of AppColors.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.domain.model.RechargeMethod
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.online_pay_icon
import userapp.shared.generated.resources.shop_bank
import userapp.shared.generated.resources.zfb_icon

private val RechargeGold = AppColors.actionGold
private val RechargeText = AppColors.textPrimary

@Composable
private fun CheckMark(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The dp width becomes pixels, and every point is a fraction of the canvas size, so the
        // mark scales with whatever size the modifier gives it.
        val strokeWidth = 1.5.dp.toPx()
        // The short stroke runs down to the vertex; in a 20px box that is (2.4, 10) to (8, 16).
        drawLine(
            color = RechargeText,
            start = Offset(size.width * 0.12f, size.height * 0.50f),
            end = Offset(size.width * 0.40f, size.height * 0.80f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        // It starts at the same vertex, so the rounded caps join into one mark rising to the top
        // right.
        drawLine(
            color = RechargeText,
            start = Offset(size.width * 0.40f, size.height * 0.80f),
            end = Offset(size.width * 0.90f, size.height * 0.18f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
private fun RechargeMethodIcon(method: RechargeMethod) {
    if (method == RechargeMethod.BANK_TRANSFER) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(RechargeGold, AppShapes.circle),
            contentAlignment = Alignment.Center,
        ) {
            // The 19dp glyph sits centered in the 32dp circle and is tinted white whatever its
            // source colors.
            Image(
                painter = painterResource(Res.drawable.shop_bank),
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }
    } else {
        val resource = when (method) {
            // Any method not listed here, including new enum values, falls to zfb_icon.
            RechargeMethod.YIKE_ALIPAY, RechargeMethod.YIKE_WECHAT -> Res.drawable.online_pay_icon
            else -> Res.drawable.zfb_icon
        }
        Image(
            painter = painterResource(resource),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
    }
}
