/*
 * Private Compose pieces for the pickup checkout screen: a label/value detail row, a
 * selected-or-not icon, and a tips card. DetailLine and SelectionIcon take only plain values and
 * keep no state. PickupTips reads a PickupCheckoutState and a free-text remark to choose which
 * hint lines to show. The card must therefore recompose whenever the delivery type, SVIP flag,
 * payment method or fees change.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.PaymentMethodCode
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.home_tips
import userapp.shared.generated.resources.shop_select
import userapp.shared.generated.resources.shop_select_active

/**
 * Alias of the theme primary color, used only as the tips card border.
 */
private val PickupThemeGold = AppColors.themePrimary
/**
 * A fixed ARGB literal rather than an AppColors entry, used only as the tips card fill.
 */
private val PickupTipBackground = Color(0xFFFFF4CC)

/**
 * When highlight is true, the value switches to the price color and inline amount style, as for a
 * payable total; otherwise both texts match.
 */
@Composable
private fun DetailLine(label: String, value: String, highlight: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.tiny),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all leftover width, so the value stays at the right edge and
        // a long label wraps instead of squeezing it.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = wTextDark,
            style = AppTypography.body,
        )
        Text(
            text = value,
            color = if (highlight) AppColors.price else wTextDark,
            fontWeight = FontWeight.SemiBold,
            style = if (highlight) AppTypography.inlineAmount else AppTypography.body,
        )
    }
}

/**
 * Swaps between the active and plain drawables and gives each a matching content description for
 * accessibility.
 */
@Composable
private fun SelectionIcon(selected: Boolean) {
    Image(
        painter = painterResource(
            if (selected) Res.drawable.shop_select_active else Res.drawable.shop_select,
        ),
        contentDescription = if (selected) "已选择" else "未选择",
        modifier = Modifier.size(18.dp),
    )
}

@Composable
private fun PickupTips(state: PickupCheckoutState, remark: String) {
    // Clip comes before background so the fill follows the card shape. Padding comes last so the
    // content sits inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(PickupTipBackground)
            .border(AppBorders.standard, PickupThemeGold, AppShapes.card)
            .padding(AppSpacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        Image(
            painter = painterResource(Res.drawable.home_tips),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(AppSpacing.small))
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
            Text(
                text = "*提货克重以预约信息为准，不可修改",
                color = wTextDark,
                style = AppTypography.hint,
            )
            // Only a deliveryType of 1 shows the 1 to 7 working day delivery hint. Every other
            // value, including 0, falls through to the in-store pickup hint.
            Text(
                text = if (state.deliveryType == 1) {
                    "* 提货预计1-7个工作日送达"
                } else {
                    "* 请在营业时间内前往门店自提"
                },
                color = wTextDark,
                style = AppTypography.hint,
            )
            // A remark that is empty or only whitespace hides this line.
            if (remark.isNotBlank()) {
                Text(
                    text = "* 备注：$remark",
                    color = wTextDark,
                    style = AppTypography.hint,
                )
            }
            // The SVIP freight discount hint also needs deliveryType 1, the same case as the
            // delivery hint above.
            if (state.isSvip && state.deliveryType == 1) {
                Text(
                    text = "* SVIP用户享运费5折优惠",
                    color = wTextDark,
                    style = AppTypography.hint,
                )
            }
            // Shown only for direct Alipay when both fees are zero or less. For example, a
            // processingFee of 0 and a freightFee of 0 show this minimum amount warning, while a
            // freightFee of 500 hides it.
            if (
                state.selectedPaymentMethod == PaymentMethodCode.ALIPAY_DIRECT &&
                state.processingFee <= 0L &&
                state.freightFee <= 0L
            ) {
                Text(
                    text = "* 支付宝支付最低支付金额为0.01元",
                    color = AppColors.error,
                    style = AppTypography.hint,
                )
            }
        }
    }
}
