/*
 * Builds the scrollable body of the flash-sale order confirmation screen from a
 * FlashSaleConfirmState as a LazyColumn of card sections: goods, fees, fulfillment, payment, and a
 * coupon and remark block. It keeps no state of its own. Every user action goes up through a
 * callback, so the caller updates the state and the screen recomposes. Sections that read the
 * pre-order's order info appear only when that info exists, while the fulfillment and remark
 * sections always render.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FlashSaleOrderInfo
import com.garderex.userapp.domain.model.FlashSalePreOrder
import com.garderex.userapp.feature.order.IntegralDeductionAction

/**
 * These colours are private to this file and are used for section backgrounds, the divider and the
 * remark label.
 */
private val TextDark = Color(0xFF282828)
private val Divider = Color(0xFFF0F0F0)
private val White = Color.White

private val SectionShape = AppShapes.largeCard

@Composable
private fun ConfirmOrderContent(
    state: FlashSaleConfirmState,
    onOpenAddress: () -> Unit,
    onOpenCoupon: () -> Unit,
    onSelectExpress: (ExpressOption) -> Unit,
    onPayType: (String) -> Unit,
    onIntegralAction: (IntegralDeductionAction) -> Unit,
    onMarkChanged: (String) -> Unit,
) {
    // This is null while preOrder is null or has no orderInfoVo, and it gates the goods, fees and
    // payment items.
    val info = state.preOrder?.orderInfoVo
    // Comparing with true makes a missing preOrder count as having no coupon, so the coupon row
    // stays hidden.
    val showCouponSection = state.preOrder?.isCoupon() == true
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = AppSpacing.pageHorizontal,
            top = AppSpacing.pageVertical,
            end = AppSpacing.pageHorizontal,
            bottom = 112.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.cardGap),
    ) {
        if (info != null) {
            // Each item has a fixed key, so the goods and fees items keep their identity when the
            // gated items appear or disappear around them.
            item(key = "goods") {
                GoodsSection(info = info)
            }
            item(key = "fees") {
                FeeSection(state = state, info = info)
            }
        }
        item(key = "fulfillment") {
            // Clipping comes before the background so the white fill stays inside the rounded
            // section shape shared by the address and express rows.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(SectionShape)
                    .background(White),
            ) {
                AddressSection(state = state, onOpenAddress = onOpenAddress)
                ExpressSection(
                    expressType = state.expressType,
                    isSvip = state.isSvip,
                    shippingOptions = state.shippingOptions,
                    shippingError = state.shippingError,
                    onSelectExpress = onSelectExpress,
                )
            }
        }
        if (info != null) {
            item(key = "payment") {
                PaymentSection(
                    state = state,
                    info = info,
                    onPayType = onPayType,
                    onIntegralAction = onIntegralAction,
                )
            }
        }
        item(key = "supplement") {
            Section {
                // The title follows the coupon flag: "优惠与备注" when the coupon row is shown,
                // otherwise "订单备注" for the remark alone.
                SectionTitle(if (showCouponSection) "优惠与备注" else "订单备注")
                if (showCouponSection) {
                    ActionRow(
                        label = "优惠券",
                        value = state.couponTitle,
                        onClick = onOpenCoupon,
                    )
                    HorizontalDivider(color = Divider)
                }
                // The top gap is added only when the coupon row and divider sit above the remark.
                // Otherwise the remark starts right under the title.
                Column(modifier = Modifier.padding(top = if (showCouponSection) AppSpacing.medium else AppSpacing.none)) {
                    Text(
                        text = "备注信息",
                        color = TextDark,
                        fontWeight = FontWeight.Medium,
                        style = AppTypography.body,
                    )
                    Spacer(Modifier.height(AppSpacing.small))
                    // The input shows state.mark and reports each edit through onMarkChanged, so
                    // it changes only when the caller updates the state.
                    RemarkInput(
                        mark = state.mark,
                        onMarkChanged = onMarkChanged,
                    )
                }
            }
        }
    }
}
