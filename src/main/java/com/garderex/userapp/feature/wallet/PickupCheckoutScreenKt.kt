/*
 * Builds the pickup checkout list items as LazyItemScope extensions. Each item passes the shared
 * PickupCheckoutState and fields of the MaterialReservation to a card composable, and turns that
 * card's callbacks into PickupCheckoutEvent values sent to onEvent. The only state written here is
 * checkoutFlag, which the fulfillment card sets to true through writeFlag without sending any
 * event.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.MaterialReservation
import com.garderex.userapp.domain.model.PaymentMethodCode
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.home_tips
import userapp.shared.generated.resources.shop_select
import userapp.shared.generated.resources.shop_select_active

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value on the MutableState makes composables that read checkoutFlag recompose.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Fulfillment section: delivery choice and receiver details; the second callback raises checkoutFlag.
@Composable
private fun LazyItemScope.checkoutFulfillmentItem(
    state: PickupCheckoutState,
    reservation: MaterialReservation,
    onEvent: (PickupCheckoutEvent) -> Unit,
    checkoutFlag: MutableState<Boolean>
) {
    // The arguments are positional, so reordering them would bind the lambdas to different
    // FulfillmentCard parameters.
    FulfillmentCard(
        state,
        reservation.reservedWeight,
        metalName(reservation.metalType),
        { index: Int -> onEvent(PickupCheckoutEvent.SelectDelivery(index)) },
        { writeFlag(checkoutFlag, true) },
        { name: String -> onEvent(PickupCheckoutEvent.ReceiverNameChanged(name)) },
        { phone: String -> onEvent(PickupCheckoutEvent.ReceiverPhoneChanged(phone)) }
    )
}

/**
 * Puts a bold section title above CourierCard, with AppSpacing.small between them.
 */
@Composable
private fun LazyItemScope.courierItem(
    state: PickupCheckoutState,
    onEvent: (PickupCheckoutEvent) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        Text(
            text = "选择快递公司",
            color = wTextDark,
            fontWeight = FontWeight.Bold,
            style = AppTypography.sectionTitle
        )
        // The index callback sends SelectExpress, and the no-argument one sends
        // RetryShippingOptions.
        CourierCard(
            state,
            { index: Int -> onEvent(PickupCheckoutEvent.SelectExpress(index)) },
            { onEvent(PickupCheckoutEvent.RetryShippingOptions) }
        )
    }
}

@Composable
private fun LazyItemScope.checkoutFeeItem(
    state: PickupCheckoutState,
    reservation: MaterialReservation,
    onEvent: (PickupCheckoutEvent) -> Unit
) {
    // The reservation's weight and date go to FeeCard, and its retry sends
    // RetryCheckoutDependencies.
    FeeCard(
        state,
        reservation.reservedWeight,
        reservation.reservationDate,
        { onEvent(PickupCheckoutEvent.RetryCheckoutDependencies) }
    )
}

@Composable
private fun LazyItemScope.checkoutTipsItem(
    state: PickupCheckoutState,
    reservation: MaterialReservation
) {
    // Only displays state and the reservation remark, with no callback back to onEvent.
    PickupTips(state, reservation.remark)
}

/*
 * Renders the pickup-store part of a checkout screen: a store header with fallback text for blank
 * fields, a notice about bringing an ID card, and two receiver inputs. PickupStoreContent only
 * reads PickupCheckoutState and passes each edit to the caller's callbacks. It holds no text state
 * of its own, so the fields show a new value only after the caller writes it back into the state.
 * Both inputs go through PickupTextField, which shares styling and placeholder handling and
 * differs per field only in keyboard type and test tag.
 */
/**
 * Used both for the store tag background and the text cursor, so changing it recolours both.
 */
private val PickupThemeGold = AppColors.themePrimary

// Store tag, name, address and hours, followed by the receiver name and phone inputs.
@Composable
private fun PickupStoreContent(
    state: PickupCheckoutState,
    onNameChanged: (String) -> Unit,
    onPhoneChanged: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.large),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before background so the fill follows the tag shape, and padding comes
            // after it so the fill extends around the text.
            Text(
                text = "自提点",
                modifier = Modifier
                    .clip(AppShapes.tag)
                    .background(PickupThemeGold)
                    .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
                color = wTextDark,
                style = AppTypography.hint,
            )
            Spacer(modifier = Modifier.width(AppSpacing.compact))
            // isBlank means a name made only of spaces also shows the loading text instead of an
            // empty header.
            val storeName = state.pickupStoreName
            Text(
                text = if (storeName.isBlank()) "门店信息加载中" else storeName,
                color = wTextDark,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle,
            )
        }
        Spacer(modifier = Modifier.height(AppSpacing.small))
        val storeAddress = state.pickupStoreAddress
        Text(
            text = if (storeAddress.isBlank()) "门店地址加载中" else storeAddress,
            color = wTextGray,
            style = AppTypography.body,
        )
        Spacer(modifier = Modifier.height(AppSpacing.compact))
        val storeHours = state.pickupStoreHours
        // Only the value falls back to a dash, so the hours label always appears even before the
        // store data is filled in.
        Text(
            text = "营业时间：${if (storeHours.isBlank()) "-" else storeHours}",
            color = wTextHint,
            style = AppTypography.hint,
        )
        Spacer(modifier = Modifier.height(AppSpacing.small))
        // Uses the same clip, background and padding order as the store tag, but with the error
        // colour for the text.
        Text(
            text = "* 请携带本人身份证原件前往门店提货",
            modifier = Modifier
                .clip(AppShapes.tag)
                .background(Color(0x0DFF4500))
                .padding(AppSpacing.tiny),
            color = AppColors.error,
            style = AppTypography.hint,
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Text(
            text = "提货人姓名",
            color = wTextDark,
            style = AppTypography.body,
        )
        Spacer(modifier = Modifier.height(AppSpacing.compact))
        // The value always comes from state, so if onNameChanged does not update receiverName the
        // field appears to ignore typing. The test tag is the handle UI tests use to find this
        // input.
        PickupTextField(
            value = state.receiverName,
            placeholder = "请输入提货人真实姓名",
            onValueChange = onNameChanged,
            modifier = Modifier.testTag("pickup_receiver_name"),
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Text(
            text = "提货人手机号",
            color = wTextDark,
            style = AppTypography.body,
        )
        Spacer(modifier = Modifier.height(AppSpacing.compact))
        // KeyboardType.Phone only picks the soft keyboard layout. No filtering happens here, so
        // any text, including letters pasted in, reaches onPhoneChanged.
        PickupTextField(
            value = state.receiverPhone,
            placeholder = "请输入提货人手机号",
            onValueChange = onPhoneChanged,
            keyboardType = KeyboardType.Phone,
            modifier = Modifier.testTag("pickup_receiver_phone"),
        )
    }
}

/**
 * The caller's modifier starts the chain, so its test tag covers the whole field. Clip precedes
 * background so the fill is rounded, the border is drawn on the clipped shape, and padding comes
 * last to inset the text inside the border.
 */
@Composable
private fun PickupTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(AppShapes.input)
            .background(wInputBg)
            .border(AppBorders.standard, AppColors.border, AppShapes.input)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.medium),
        textStyle = AppTypography.body.copy(color = wTextDark),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        cursorBrush = SolidColor(PickupThemeGold),
        // Shows the placeholder behind the input while the value is empty.
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // Checks isEmpty rather than isBlank as the header does, so a single typed space
                // already hides the placeholder.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = wTextHint,
                        style = AppTypography.body,
                    )
                }
                // Called after the placeholder so the real text draws on top of it in the Box. The
                // decoration box must call it for the field to show and accept input.
                innerTextField()
            }
        },
    )
}

/*
 * Renders the fee summary card of the pickup checkout: reserved weight and date, processing fee,
 * an optional per-item fee breakdown, freight, and the total, followed by loading and error
 * feedback. FeeCard reads everything from a PickupCheckoutState plus two raw reservation strings,
 * and lays out each label–value pair through DetailLine. Freight and total both depend on
 * getShippingBlockReason: any non-null reason replaces their amounts with a dash. The retry
 * callback is reachable only from the reload action in the error row.
 */
/**
 * Label colour used only by the highlighted row in DetailLine.
 */
private val wTextPrimary = returnLabelPrimary

/**
 * Takes the weight and date as raw strings, so a blank date falls back to a placeholder and an
 * unparseable weight is shown as given.
 */
@Composable
private fun FeeCard(
    state: PickupCheckoutState,
    reservationWeight: String,
    reservationDate: String,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(AppShapes.card).background(wCardBg).padding(AppSpacing.small),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DetailLine("预约提货克重", formatPickupWeight(reservationWeight) + "g")
        DetailLine("预约日期", reservationDate.ifBlank { "未知" })
        // The fee label switches to its pending-confirmation variant only when the selected
        // reservation explicitly requires fee confirmation; a null reservation keeps the plain
        // label.
        DetailLine(if (state.selectedReservation?.feeConfirmationRequired == true) "手续费（待确认）" else "手续费", state.processingFee.formatYuan() + "元")
        // The breakdown appears only when both the selected reservation and its fee details are
        // non-null.
        state.selectedReservation?.feeDetails?.let { feeDetails ->
            if ((feeDetails.plateWeight.toDoubleOrNull() ?: 0.0) > 0.0) DetailLine("板料(工费：${formatMetalExchangeRate(feeDetails.plateFeePerGram.toDouble())}元/克)", feeDetails.plateWeight + "g")
            feeDetails.barItems.forEach { bar -> DetailLine("${bar.name}(工费：${formatMetalExchangeRate(bar.feePerGram.toDouble())}元/克)", "${bar.count}件") }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.tiny), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("运费", Modifier.weight(1f), color = wTextDark, style = AppTypography.body)
            if (state.isSvip && state.deliveryType == 1) {
                Text("SVIP减半", Modifier.clip(AppShapes.tag).background(Color(0x14FD5F3C)).padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro), color = AppColors.price, style = AppTypography.assistLabel)
                Spacer(Modifier.width(AppSpacing.tiny))
            }
            // The amount is hidden whenever a block reason exists, even though the SVIP tag above
            // may still show.
            Text(if (getShippingBlockReason(state) == null) state.freightFee.formatYuan() + "元" else "—", color = AppColors.price, style = AppTypography.inlineAmount)
        }
        DetailLine("总费用", if (getShippingBlockReason(state) == null) finalPayable(state) + "元" else "—", highlight = true)
        // Loading and error are checked independently, so the spinner and the error row can appear
        // together.
        if (state.checkoutDependenciesLoading) Box(Modifier.fillMaxWidth().padding(AppSpacing.small), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(22.dp), color = wGold) }
        state.checkoutDependenciesError?.let { error -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Text(error, Modifier.weight(1f), color = wRedTip, style = AppTypography.hint); Text("重新加载", Modifier.noRippleClickable(onRetry), color = AppColors.agreementLink, style = AppTypography.compactAction) } }
    }
}

/**
 * Truncates to two decimals, then drops trailing zeros: "12.3456" gives "12.34", "1.999" gives
 * "1.99", and "5.00" gives "5"; text that does not parse is returned unchanged.
 */
private fun formatPickupWeight(value: String): String =
    value.toDoubleOrNull()?.let { amount ->
        java.math.BigDecimal.valueOf(amount)
            .setScale(2, java.math.RoundingMode.DOWN)
            .stripTrailingZeros()
            .toPlainString()
    } ?: value

/*
 * Private Compose pieces for the pickup checkout screen: a label/value detail row, a
 * selected-or-not icon, and a tips card. DetailLine and SelectionIcon take only plain values and
 * keep no state. PickupTips reads a PickupCheckoutState and a free-text remark to choose which
 * hint lines to show. The card must therefore recompose whenever the delivery type, SVIP flag,
 * payment method or fees change.
 */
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
