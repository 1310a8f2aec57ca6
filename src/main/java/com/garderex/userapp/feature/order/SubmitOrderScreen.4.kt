/*
 * Builds the order confirmation form as one column: the address, a product card with coupon and
 * freight rows, an optional delivery-method card, a remark field, a money summary and the payment
 * section. It reads everything from the loaded OrderConfirm and the screen's OrderConfirmState and
 * keeps no state of its own, so each user action leaves through a callback and returns as a new
 * state. The mallType value switches the layout, the card heights, the rows shown and how prices
 * are labelled.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.bbMallShippingText
import kotlin.text.toDoubleOrNull

/**
 * Theme colors are aliased once here so that every text and divider in the form uses the same
 * values; RemarkBg is a fixed color that only the remark input uses.
 */
private val TextDark = AppColors.textPrimary
private val TextWeak = AppColors.textHint
private val RemarkBg = Color(0xFFF9F9FB)
private val FooterDivider = AppColors.divider

/**
 * The callbacks for express choice and shipping retry default to no-ops, so callers with no
 * delivery-method flow can leave them out.
 */
@Composable
private fun OrderConfirmContent(
    confirm: com.garderex.userapp.domain.model.OrderConfirm,
    state: OrderConfirmState,
    onSelectAddress: () -> Unit,
    onSelectCoupon: () -> Unit,
    onMarkChanged: (String) -> Unit,
    onSelectPayType: (String) -> Unit,
    onIntegralAction: (IntegralDeductionAction) -> Unit,
    onSelectExpress: (Int) -> Unit = {},
    onRetryShipping: () -> Unit = {},
) {
    // Only mallType 1 counts as a mall order for layout: it gets a 14dp gap between blocks instead
    // of 12dp, a fixed column height and a shorter product card.
    val mallOrder = confirm.mallType == 1
    val blockGap = if (mallOrder) 14.dp else 12.dp
    Column(
        modifier = if (mallOrder) {
            // Mall orders pin the column to 510dp, while other orders wrap their content and take
            // only padding.
            Modifier
                .fillMaxWidth()
                .height(510.dp)
                .padding(
                    start = AppSpacing.pageHorizontal,
                    top = AppSpacing.pageVertical,
                    end = AppSpacing.pageHorizontal,
                    bottom = AppSpacing.spacious,
                )
        } else {
            Modifier.padding(
                horizontal = AppSpacing.pageHorizontal,
                vertical = AppSpacing.pageVertical,
            )
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AddressSection(confirm, onSelectAddress)
        Spacer(Modifier.height(blockGap))
        WhiteCard(
            modifier = (
                if (mallOrder) {
                    // With exactly one item the card has a fixed height; with more items that
                    // value is only a minimum, so the card grows. For example, one mall item gives
                    // exactly 157dp, and three items give at least 157dp.
                    if (confirm.items.size == 1) Modifier.height(157.dp) else Modifier.heightIn(min = 157.dp)
                } else {
                    if (confirm.items.size == 1) Modifier.height(190.dp) else Modifier.heightIn(min = 190.dp)
                }
                ).testTag("submit_order_product_card"),
            padding = PaddingValues(
                start = AppSpacing.large,
                top = AppSpacing.large,
                end = AppSpacing.large,
                bottom = AppSpacing.medium,
            ),
        ) {
            SubmitOrderProductList(
                list = confirm.items.map {
                    // A blank sku is shown as the default property label, and the price string is
                    // formatted according to the order's mallType.
                    SubmitOrderProductUi(
                        image = it.image,
                        name = it.name,
                        property = "属性: ${it.sku.ifBlank { "默认" }}",
                        price = formatProductPrice(confirm.mallType, it.price),
                        qty = it.quantity,
                        isMall = confirm.mallType != 0,
                    )
                },
            )
            HorizontalDivider(
                modifier = Modifier.padding(top = AppSpacing.large),
                thickness = AppBorders.divider,
                color = FooterDivider,
            )
            // The coupon picker appears only for mallType 0.
            if (confirm.mallType == 0) {
                CouponRow(state.couponTitle, onSelectCoupon)
            }
            // The freight row is shown only when realName is not blank.
            if (confirm.realName.isNotBlank()) {
                // The match is null when no express type is selected or no options are loaded yet,
                // and then the text falls back to the items' shipping text.
                val selected = state.shippingOptions?.firstOrNull { option ->
                    state.selectedExpressType?.let { option.expressType == it } == true
                }
                // The selected express option decides the freight text; otherwise the items' own shipping text is used.
                val shippingDetailText = selected?.let { dto ->
                    if (dto.cod) {
                        // A fee that is null or cannot be parsed counts as 0, which gives the
                        // plain cash-on-delivery label. A fee of "12" gives "到付 ¥12", built from
                        // the raw string rather than the parsed number. A selected option that is
                        // not cash on delivery always reads as free shipping here.
                        val shippingFee = dto.shippingFee?.toDoubleOrNull() ?: 0.0
                        if (shippingFee > 0.0) "到付 ¥${dto.shippingFee}" else "邮费到付"
                    } else {
                        "包邮"
                    }
                } ?: bbMallShippingText(confirm.items)
                FreightRow(confirm.mallType, confirm.freightFee, shippingDetailText)
            }
        }
        // The delivery card appears only for shippingType 1 with an address and once a quote has
        // started: loading, failed or returned options, even an empty list. Before any fetch, the
        // card stays hidden.
        if (state.shippingType == 1 && confirm.hasAddress &&
            (state.shippingLoading || state.shippingError != null || state.shippingOptions != null)
        ) {
            Spacer(Modifier.height(blockGap))
            WhiteCard {
                Text(text = "配送方式", color = TextDark, fontWeight = FontWeight.Bold, style = AppTypography.body)
                // The branches run in priority order: loading first, then the error, then an empty
                // list, then the options.
                if (state.shippingLoading) {
                    Text(text = "正在计算运费", color = TextWeak, style = AppTypography.body)
                } else if (state.shippingError != null) {
                    // The error message doubles as the label of the retry button.
                    TextButton(onClick = onRetryShipping) {
                        Text(text = state.shippingError, style = AppTypography.body)
                    }
                } else if (state.shippingOptions?.isEmpty() == true) {
                    Text(text = "当前地址暂无可用快递", color = TextWeak, style = AppTypography.body)
                } else {
                    // In this branch the options are already non-null given the outer condition;
                    // orEmpty only satisfies the nullable type.
                    state.shippingOptions.orEmpty().forEach { option ->
                        val selected = state.selectedExpressType?.let { option.expressType == it } == true
                        // The whole row is the selectable target, with a radio role, and it is
                        // locked while an order is submitting.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = selected,
                                    enabled = !state.submitting,
                                    role = Role.RadioButton,
                                    onClick = { onSelectExpress(option.expressType) },
                                )
                                .padding(vertical = AppSpacing.small),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null onClick leaves the radio as a visual indicator only, so a tap
                            // is handled once, by the row.
                            RadioButton(selected = selected, onClick = null)
                            Text(
                                text = option.name,
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = AppSpacing.small),
                                color = TextDark,
                                style = AppTypography.body,
                            )
                            // Label choice: cash on delivery with a positive fee gives "到付 ¥fee";
                            // cash on delivery with a zero or unparseable fee gives "到付"; a mall
                            // order otherwise reads as free shipping; anything else shows "¥" and
                            // the raw fee, or just "¥" when the fee is null.
                            val price = when {
                                option.cod && (option.shippingFee?.toDoubleOrNull() ?: 0.0) > 0.0 -> "到付 ¥${option.shippingFee}"
                                option.cod -> "到付"
                                mallOrder -> "包邮"
                                else -> "¥${option.shippingFee.orEmpty()}"
                            }
                            Text(text = price, color = TextDark, style = AppTypography.body)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(blockGap))
        // The remark card has a fixed 101dp height regardless of content.
        WhiteCard(modifier = Modifier.height(101.dp).testTag("submit_order_remarks_card")) {
            Text(
                text = "备注信息",
                color = TextDark,
                fontWeight = FontWeight.Bold,
                letterSpacing = if (mallOrder) AppTypography.letterSpacing else TextUnit.Unspecified,
                lineHeight = if (mallOrder) AppTypography.body.lineHeight else TextUnit.Unspecified,
                style = AppTypography.body,
            )
            Spacer(Modifier.height(AppSpacing.medium))
            // The input is single-line, and every keystroke goes straight to onMarkChanged; the
            // field shows state.mark, so it changes only when the caller updates the state.
            BasicTextField(
                value = state.mark,
                onValueChange = onMarkChanged,
                textStyle = AppTypography.body.copy(
                    color = TextDark,
                    fontWeight = FontWeight.Normal,
                    lineHeight = AppTypography.proportionalLineHeight,
                ),
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppSizes.inputMinHeight)
                    .clip(AppShapes.card)
                    .background(RemarkBg)
                    .padding(horizontal = AppSpacing.medium),
            ) { inner ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                    // The placeholder also shows for whitespace-only remarks, and it is drawn
                    // before inner() so that the cursor and the field sit on top of it.
                    if (state.mark.isBlank()) {
                        Text(
                            text = "请输入备注(可选，如特殊定制需求)",
                            color = TextWeak,
                            letterSpacing = if (mallOrder) AppTypography.letterSpacing else TextUnit.Unspecified,
                            lineHeight = if (mallOrder) AppTypography.body.lineHeight else TextUnit.Unspecified,
                            style = AppTypography.body,
                        )
                    }
                    inner()
                }
            }
        }
        // The money breakdown card appears only for mallType 0.
        if (confirm.mallType == 0) {
            Spacer(Modifier.height(AppSpacing.medium))
            WhiteCard(modifier = Modifier.heightIn(min = 235.dp).testTag("submit_order_summary_card")) {
                MoneyBreakdown(confirm, state)
            }
        }
        Spacer(Modifier.height(blockGap))
        // The arguments are positional, so their order must match PaymentSection's parameters.
        // Payment choices are enabled only when nothing is submitting, no pay password is being
        // verified, the password sheet is closed and pendingYikeOrder is null.
        PaymentSection(
            confirm,
            state.paymentMethods,
            state.payType,
            onSelectPayType,
            state.integral,
            onIntegralAction,
            !state.submitting &&
                !state.payPasswordVerifying &&
                state.activeSheet != OrderConfirmSheet.PayPassword &&
                state.pendingYikeOrder == null,
            state.paymentPolicyLoading,
            state.paymentPolicyError,
        )
    }
}
