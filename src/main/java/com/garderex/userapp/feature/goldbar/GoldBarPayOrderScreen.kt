/*
 * Gold bar pay-order page, drawn from GoldBarPayOrderState and driven by GoldBarPayOrderEvent.
 * Step 1 shows the order and the fulfilment choice (storage, express with address and courier,
 * store pickup with receiver and date); step 2 shows the pay channels, the transfer form, points
 * deduction and the purchase agreement, and submits. Effects go through
 * GoldBarPayOrderEffectCollector; a transfer success goes to onTransferConfirmed, any other
 * success to onPaid.
 */
package com.garderex.userapp.feature.goldbar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTextField
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.feature.order.IntegralDeductionSection
import com.garderex.userapp.feature.order.OrderBottomSheet
import com.garderex.userapp.feature.order.OrderPayPasswordSheet
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.delay

/**
 * Two-step checkout driven by state.currentStep: step 1 or less shows fulfilment, anything higher
 * shows payment. The toast text and the pickup date picker's visibility live in this composable,
 * not in the view model. onTransferConfirmed defaults to onPaid and onOrderExpired to onBack, so a
 * caller that passes only the required callbacks still gets every exit.
 */
@Composable
fun GoldBarPayOrderScreen(
    model: GoldBarPayOrderViewModel,
    onBack: () -> Unit,
    onPaid: (GoldBarPaymentSuccess) -> Unit,
    onTransferConfirmed: (GoldBarPaymentSuccess) -> Unit = onPaid,
    onOpenAddress: () -> Unit = {},
    onOpenRecharge: () -> Unit = {},
    onRequireRealName: () -> Unit = {},
    onOrderExpired: () -> Unit = onBack,
    yikeCashierLauncher: YikeCashierLauncher = remember { YikeCashierLauncher() },
) {
    val state by model.uiState.collectAsStateWithLifecycle()
    // The effect collector writes messages into this via toastDelegate; an empty string means no
    // toast is shown.
    val toast = remember { mutableStateOf("") }
    // Opened only through the pickup-date row's callback and closed by the sheet's confirm or
    // dismiss.
    val showDatePicker = remember { mutableStateOf(false) }

    LaunchedEffect(model) {
        // Chooses the success exit by payType: "transfer" goes to onTransferConfirmed and every
        // other type to onPaid. With the defaults, both lead to the same callback.
        model.effect.collect(
            GoldBarPayOrderEffectCollector(
                onSubmitSuccess = { if (it.payType == "transfer") onTransferConfirmed(it) else onPaid(it) },
                onOpenAddress = onOpenAddress,
                onOpenRecharge = onOpenRecharge,
                onRequireRealName = onRequireRealName,
                onOrderExpired = onOrderExpired,
                viewModel = model,
                yikeCashierLauncher = yikeCashierLauncher,
                toastDelegate = toast,
            ),
        )
    }
    // Keyed on the text, so a new message restarts the two-second timer. For example, "A" at 0 s
    // and "B" at 1.5 s leaves "B" visible until 3.5 s. Setting the same text again while it is
    // shown does not restart the timer.
    LaunchedEffect(toast.value) {
        if (toast.value.isNotEmpty()) {
            delay(2000)
            toast.value = ""
        }
    }

    // The Box stacks the page, the sheets and the toast, so later children draw on top; the tag
    // identifies the page in tests.
    Box(Modifier.fillMaxSize().background(AppColors.background).testTag("gold_bar_pay_order")) {
        Column(Modifier.fillMaxSize()) {
            AppTopBar(
                title = "确认订单",
                pagePath = AppRoutes.goldBarPayOrder(model.orderNo),
                onBack = if (state.currentStep > 1) ({ model.sendEvent(GoldBarPayOrderEvent.PrevStep) }) else onBack,
            )
            val detail = state.detail
            // A spinner shows only with no detail and a load running. With no detail and no load,
            // the error or "订单不存在" text appears, and tapping it sends Load again. Once a detail
            // exists, the page stays up even during a reload.
            when {
                detail == null && state.loading -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AppColors.actionGold)
                }
                detail == null -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        state.error ?: "订单不存在",
                        modifier = Modifier.padding(AppSpacing.large).clickable { model.sendEvent(GoldBarPayOrderEvent.Load) },
                        color = AppColors.textSecondary,
                        style = AppTypography.body,
                    )
                }
                else -> {
                    Column(
                        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(AppSpacing.medium),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                    ) {
                        Text(
                            state.progressSteps.joinToString("  ›  ") { it.label + if (it.status == "active") "●" else "" },
                            color = AppColors.textSecondary,
                            style = AppTypography.hint,
                        )
                        // The countdown is hidden only for a realtime checkout that is not fixed.
                        // Once it expires, the text reads "订单已过期" and the submit button below is
                        // disabled.
                        if (state.fixedCheckout || !state.realtimeCheckout) {
                            Text(
                                if (state.countdownExpired) "订单已过期" else "支付剩余时间 ${state.countdownText}",
                                color = AppColors.price,
                                style = AppTypography.hint,
                            )
                        }
                        Card {
                            detail.items.forEach { line ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    AsyncImage(
                                        model = line.productImage,
                                        contentDescription = line.productName,
                                        modifier = Modifier.size(56.dp).clip(AppShapes.card).background(AppColors.background),
                                    )
                                    Column(Modifier.weight(1f).padding(start = AppSpacing.medium)) {
                                        Text(line.productName, color = AppColors.textPrimary, style = AppTypography.body)
                                        Text(
                                            "${formatGoldBarWeight(line.unitWeightDecimal)} × ${line.quantity}  工费 ${lineLaborPerGText(line.quantity, line.laborFee)}",
                                            color = AppColors.textSecondary,
                                            style = AppTypography.hint,
                                        )
                                    }
                                }
                            }
                            // Totals come from state.feeTotals and are not summed here from the
                            // lines above.
                            InfoRow("总克重", formatGoldBarWeight(state.feeTotals.weight4))
                            // The realtime price, extra fee and freight rows appear only when
                            // their value is above zero.
                            if (detail.realTimePrice > 0) InfoRow("实时金价", "¥${formatGoldBarMoney(detail.realTimePrice)}/g")
                            InfoRow("工费", "¥${formatGoldBarMoney(state.feeTotals.labor4)}")
                            if (state.feeTotals.extra4 > 0) InfoRow("附加费", "¥${formatGoldBarMoney(state.feeTotals.extra4)}")
                            if (state.selectedFreight > 0) InfoRow("运费", "¥${formatGoldBarMoney(state.selectedFreight)}")
                        }
                        if (state.currentStep <= 1) {
                            // Picking a date both sends OpenPickupCalendar and sets the local
                            // flag. The sheet's loading state then follows pickupDatesLoaded.
                            DeliverySection(state, model, onPickDate = {
                                model.sendEvent(GoldBarPayOrderEvent.OpenPickupCalendar)
                                showDatePicker.value = true
                            })
                        } else {
                            PaySection(state, model)
                        }
                    }
                    // The total and action bar sits outside the scroll column, so it stays visible
                    // on both steps.
                    Row(
                        Modifier.fillMaxWidth().background(AppColors.surface).padding(AppSpacing.medium),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("合计", color = AppColors.textSecondary, style = AppTypography.hint)
                            Text(
                                "¥${state.footerTotalText}",
                                modifier = Modifier.testTag("gold_bar_pay_total"),
                                color = AppColors.price,
                                fontWeight = FontWeight.Bold,
                                style = AppTypography.sectionTitle,
                            )
                        }
                        if (state.currentStep <= 1) {
                            // NextStep moves to payment; the button shows loading while the price
                            // preview is loading.
                            AppSubmitButton(
                                text = "下一步",
                                onClick = { model.sendEvent(GoldBarPayOrderEvent.NextStep) },
                                modifier = Modifier.testTag("gold_bar_pay_next"),
                                loading = state.pricePreviewLoading,
                            )
                        } else {
                            // Reads "提交订单" for a transfer and "立即支付" for any other channel. It is
                            // disabled once the countdown expires and shows loading while
                            // submitting.
                            AppSubmitButton(
                                text = if (state.selectedPayType == "transfer") "提交订单" else "立即支付",
                                onClick = { model.sendEvent(GoldBarPayOrderEvent.Submit(false)) },
                                modifier = Modifier.testTag("gold_bar_pay_submit"),
                                enabled = !state.countdownExpired,
                                loading = state.submitting,
                            )
                        }
                    }
                }
            }
        }

        // Each overlay follows its own state flag and only sends events, so the view model decides
        // when it closes.
        if (state.showBalanceInsufficientDialog) {
            AppConfirmDialog(
                title = "余额不足",
                message = "当前余额 ¥${state.balanceAmountText}，请先充值",
                confirmText = "去充值",
                onConfirm = { model.sendEvent(GoldBarPayOrderEvent.RequestRecharge) },
                onDismissRequest = { model.sendEvent(GoldBarPayOrderEvent.DismissBalanceInsufficientDialog) },
            )
        }
        if (state.showPayPasswordSheet) {
            OrderPayPasswordSheet(
                verifying = state.payPasswordVerifying,
                onDismiss = { model.sendEvent(GoldBarPayOrderEvent.DismissPayPasswordSheet) },
                onSubmit = { model.sendEvent(GoldBarPayOrderEvent.PayPasswordSubmitted(it)) },
            )
        }
        // Confirming and dismissing send different events, so only the button counts as accepting
        // the agreement.
        if (state.showAgreementSheet) {
            HtmlSheet(
                title = state.agreementTitle,
                html = state.agreementHtml,
                loading = state.agreementLoading,
                confirmText = "我已阅读并同意",
                onConfirm = { model.sendEvent(GoldBarPayOrderEvent.ConfirmAgreement) },
                onDismiss = { model.sendEvent(GoldBarPayOrderEvent.DismissAgreement) },
            )
        }
        if (state.showAntiFraudSheet) {
            // Both the button and dismissal send the same event, so reading the tips and closing
            // them act alike; the guide sheet below works the same way.
            HtmlSheet("反诈提示", state.antiFraudHtml, state.antiFraudLoading, "我知道了",
                { model.sendEvent(GoldBarPayOrderEvent.DismissAntiFraudAgreement) },
                { model.sendEvent(GoldBarPayOrderEvent.DismissAntiFraudAgreement) })
        }
        if (state.showSubmitGuideSheet) {
            HtmlSheet("操作指引", state.submitGuideHtml, state.submitGuideLoading, "我知道了",
                { model.sendEvent(GoldBarPayOrderEvent.DismissSubmitGuide) },
                { model.sendEvent(GoldBarPayOrderEvent.DismissSubmitGuide) })
        }
        // Shows only while the local flag is set and the delivery type is 2 (store pickup).
        if (showDatePicker.value && state.deliveryType == 2) {
            PickupDatePickerSheet(
                availableDates = state.pickupAvailableDates,
                isLoading = !state.pickupDatesLoaded,
                onUnavailableDateClick = { model.sendEvent(GoldBarPayOrderEvent.PickupUnavailableDateClicked) },
                onConfirm = { date ->
                    model.sendEvent(GoldBarPayOrderEvent.PickupDateChanged(date))
                    showDatePicker.value = false
                },
                onDismiss = { showDatePicker.value = false },
            )
        }
        // Drawn last, so the toast sits above the page and every sheet.
        if (toast.value.isNotEmpty()) {
            Text(
                toast.value,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(AppShapes.card)
                    .background(AppColors.textPrimary)
                    .padding(AppSpacing.medium),
                color = AppColors.surface,
                style = AppTypography.body,
            )
        }
    }
}

/**
 * Fulfilment card. Type 3 shows the deposit summary, type 1 the address and couriers, and type 2
 * the pickup store, receiver and date. When depositOnly is set, only option 3 is offered.
 */
@Composable
private fun DeliverySection(state: GoldBarPayOrderState, model: GoldBarPayOrderViewModel, onPickDate: () -> Unit) {
    Card {
        Text("履约方式", color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = AppTypography.body)
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
            GOLD_BAR_DELIVERY_OPTIONS.filter { !state.depositOnly || it.id == 3 }.forEach { option ->
                Choice(option.label, state.deliveryType == option.id, "gold_bar_delivery_${option.id}") {
                    model.sendEvent(GoldBarPayOrderEvent.SetDeliveryType(option.id))
                }
            }
        }
        deliveryServiceLines(state.deliveryType).forEach {
            Text("· $it", color = AppColors.textSecondary, style = AppTypography.hint)
        }
        when (state.deliveryType) {
            // Shows the current, incoming and after weights as depositSummary holds them; nothing
            // is added up here.
            3 -> InfoRow("存入后余料", "${state.depositSummary.current}g + ${state.depositSummary.incoming}g = ${state.depositSummary.after}g")
            1 -> {
                val address = state.address
                Row(
                    Modifier.fillMaxWidth().clickable { model.sendEvent(GoldBarPayOrderEvent.OpenAddress) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows the prompt until an address is chosen. Tapping the row sends
                    // OpenAddress, and the actual navigation is left to the collector's
                    // onOpenAddress.
                    Text(
                        if (address == null) "请选择收货地址" else "${address.recipient} ${address.phone}\n${address.region}${address.detail}",
                        modifier = Modifier.weight(1f),
                        color = AppColors.textPrimary,
                        style = AppTypography.body,
                    )
                    Text("›", color = AppColors.textHint, style = AppTypography.body)
                }
                // Couriers are selected by their index in courierList, with ● marking
                // state.courierIndex. The price text depends on the SVIP flag.
                state.courierList.forEachIndexed { index, courier ->
                    Row(
                        Modifier.fillMaxWidth().clickable { model.sendEvent(GoldBarPayOrderEvent.SetCourierIndex(index)) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            (if (index == state.courierIndex) "● " else "○ ") + courier.name,
                            modifier = Modifier.weight(1f),
                            color = AppColors.textPrimary,
                            style = AppTypography.body,
                        )
                        Text(courierPriceDisplayText(courier, state.isSvip), color = AppColors.textSecondary, style = AppTypography.body)
                    }
                }
            }
            2 -> {
                InfoRow("自提门店", state.pickupStoreName)
                InfoRow("门店地址", state.pickupStoreAddress)
                InfoRow("营业时间", state.pickupStoreHours)
                // Each keystroke is sent as an event, and the field shows the value that comes
                // back in state.
                AppTextField(
                    value = state.receiverName,
                    onValueChange = { model.sendEvent(GoldBarPayOrderEvent.ReceiverNameChanged(it)) },
                    modifier = Modifier.fillMaxWidth().testTag("gold_bar_receiver_name"),
                    placeholder = "提货人姓名",
                    singleLine = true,
                )
                AppTextField(
                    value = state.receiverPhone,
                    onValueChange = { model.sendEvent(GoldBarPayOrderEvent.ReceiverPhoneChanged(it)) },
                    modifier = Modifier.fillMaxWidth().testTag("gold_bar_receiver_phone"),
                    placeholder = "提货人手机号",
                    singleLine = true,
                )
                Row(Modifier.fillMaxWidth().clickable(onClick = onPickDate).testTag("gold_bar_pickup_date")) {
                    Text("提货日期", modifier = Modifier.weight(1f), color = AppColors.textSecondary, style = AppTypography.body)
                    // Shows "请选择" until a pickup date is set.
                    Text(
                        state.pickupReservationDate.ifBlank { "请选择" },
                        color = AppColors.textPrimary,
                        style = AppTypography.body,
                    )
                }
            }
        }
    }
}

/**
 * Payment step: the channel list, the integral deduction for balance payment, the transfer form,
 * the audit tips, and the agreement row.
 */
@Composable
private fun PaySection(state: GoldBarPayOrderState, model: GoldBarPayOrderViewModel) {
    Card {
        Text("支付方式", color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = AppTypography.body)
        // A failed payment-policy load shows here; tapping it sends RetryPaymentPolicy.
        state.paymentPolicyError?.let {
            Text(
                "$it（点击重试）",
                modifier = Modifier.clickable { model.sendEvent(GoldBarPayOrderEvent.RetryPaymentPolicy) },
                color = AppColors.price,
                style = AppTypography.hint,
            )
        }
        // Channels are matched and selected by key; the tag includes the key so tests can find
        // each channel.
        state.payChannels.forEach { channel ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable { model.sendEvent(GoldBarPayOrderEvent.SetPayType(channel.key)) }
                    .padding(vertical = AppSpacing.tiny)
                    .testTag("gold_bar_pay_channel_${channel.key}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    (if (channel.key == state.selectedPayType) "● " else "○ ") + channel.name,
                    modifier = Modifier.weight(1f),
                    color = AppColors.textPrimary,
                    style = AppTypography.body,
                )
                // Only the balance channel shows the current balance next to its name.
                if (channel.key == "yue") {
                    Text("余额 ¥${state.balanceAmountText}", color = AppColors.textSecondary, style = AppTypography.hint)
                }
            }
        }
    }
    // Integral deduction is offered only when paying by balance, and is locked when the checkout
    // is fixed.
    if (state.selectedPayType == "yue") {
        IntegralDeductionSection(
            state = state.integral,
            onAction = { model.sendEvent(GoldBarPayOrderEvent.Integral(it)) },
            enabled = !state.fixedCheckout,
        )
    }
    if (state.selectedPayType == "transfer") {
        Card {
            // The Alipay or bank switch appears only when more than one transfer type is
            // available; false means Alipay and true means bank.
            if (state.availableTypeCount > 1) {
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                    Choice("支付宝转账", !state.transferIsBank, "gold_bar_transfer_alipay") {
                        model.sendEvent(GoldBarPayOrderEvent.SwitchTransferType(false))
                    }
                    Choice("银行转账", state.transferIsBank, "gold_bar_transfer_bank") {
                        model.sendEvent(GoldBarPayOrderEvent.SwitchTransferType(true))
                    }
                }
            }
            val account = state.currentAccount
            // With no receiving account, a notice replaces the account rows, but the amount, order
            // number and voucher fields still show.
            if (account == null) {
                Text("暂无可用收款账户", color = AppColors.textHint, style = AppTypography.hint)
            } else {
                InfoRow("收款人", account.username)
                if (account.bankName.isNotBlank()) InfoRow("开户行", account.bankName)
                // Tapping the account row sends CopyAccount, and the amount row below sends
                // CopyAmount.
                Row(Modifier.fillMaxWidth().clickable { model.sendEvent(GoldBarPayOrderEvent.CopyAccount) }) {
                    Text("收款账号", modifier = Modifier.weight(1f), color = AppColors.textSecondary, style = AppTypography.body)
                    Text(account.account, color = AppColors.textPrimary, style = AppTypography.body)
                }
            }
            Row(Modifier.fillMaxWidth().clickable { model.sendEvent(GoldBarPayOrderEvent.CopyAmount) }) {
                Text("转账金额", modifier = Modifier.weight(1f), color = AppColors.textSecondary, style = AppTypography.body)
                Text("¥${state.transferPayAmountText}", color = AppColors.price, style = AppTypography.body)
            }
            AppTextField(
                value = state.transferOrderNo,
                onValueChange = { model.sendEvent(GoldBarPayOrderEvent.TransferOrderNoChanged(it)) },
                modifier = Modifier.fillMaxWidth().testTag("gold_bar_transfer_no"),
                placeholder = if (state.transferIsBank) "银行转账订单号" else "支付宝转账订单号",
                singleLine = true,
            )
            // Each uploaded voucher gets a delete link that removes it by index.
            state.voucherImages.forEachIndexed { index, image ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(model = image.url, contentDescription = "转账截图", modifier = Modifier.size(64.dp).clip(AppShapes.card))
                    Text(
                        "删除",
                        modifier = Modifier.padding(start = AppSpacing.medium).clickable { model.sendEvent(GoldBarPayOrderEvent.RemoveVoucher(index)) },
                        color = AppColors.textSecondary,
                        style = AppTypography.hint,
                    )
                }
            }
            // The upload link appears only while there are no vouchers, and reads "上传中…" while an
            // upload runs.
            if (state.voucherImages.isEmpty()) {
                Text(
                    if (state.uploading) "上传中…" else "+ 上传转账截图",
                    modifier = Modifier.clickable { model.sendEvent(GoldBarPayOrderEvent.PickVoucher) },
                    color = AppColors.textGold,
                    style = AppTypography.body,
                )
            }
            Text(
                "查看操作指引",
                modifier = Modifier.clickable { model.sendEvent(GoldBarPayOrderEvent.OpenSubmitGuide) },
                color = AppColors.textSecondary,
                style = AppTypography.hint,
            )
        }
    }
    // Audit tips are rendered as HTML, and only when non-blank.
    if (state.buyGoldAuditTips.isNotBlank()) {
        Card { HtmlContent(state.buyGoldAuditTips) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The box counts as ticked when the agreement is accepted or e-signing is completed;
        // tapping it sends ToggleAgreement.
        Text(
            if (state.agreedAgreement || state.eSignCompleted) "☑" else "☐",
            modifier = Modifier.clickable { model.sendEvent(GoldBarPayOrderEvent.ToggleAgreement) }.testTag("gold_bar_agreement_check"),
            color = AppColors.actionGold,
            style = AppTypography.sectionTitle,
        )
        Text("我已阅读并同意", modifier = Modifier.padding(start = AppSpacing.tiny), color = AppColors.textSecondary, style = AppTypography.hint)
        Text(
            "《${state.agreementTitle}》",
            modifier = Modifier.clickable { model.sendEvent(GoldBarPayOrderEvent.ShowAgreement) },
            color = AppColors.textGold,
            style = AppTypography.hint,
        )
        Text(
            "反诈提示",
            modifier = Modifier.clickable { model.sendEvent(GoldBarPayOrderEvent.OpenAntiFraudAgreement) },
            color = AppColors.textHint,
            style = AppTypography.hint,
        )
    }
    // Shown when the agreement needs another query; tapping it sends ShowAgreement again.
    if (state.agreementRetry) {
        Text(
            "重新查询",
            modifier = Modifier.clickable { model.sendEvent(GoldBarPayOrderEvent.ShowAgreement) },
            color = AppColors.price,
            style = AppTypography.hint,
        )
    }
}

/**
 * Bottom sheet with a title, an HTML body and one confirm button. Its height is capped at 520dp.
 */
@Composable
private fun HtmlSheet(
    title: String,
    html: String,
    loading: Boolean,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    OrderBottomSheet(onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxWidth().heightIn(max = 520.dp).padding(AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            Text(title, color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            // weight(1f, fill = false) lets the body shrink and scroll inside the height cap, so
            // the button below always stays visible.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                // A spinner replaces the HTML while it is loading.
                if (loading) CircularProgressIndicator(color = AppColors.actionGold) else HtmlContent(html)
            }
            AppSubmitButton(text = confirmText, onClick = onConfirm, modifier = Modifier.fillMaxWidth().testTag("gold_bar_sheet_confirm"))
        }
    }
}

/**
 * White rounded card with medium padding and small spacing between its children, used by every
 * section of this screen.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(AppShapes.card).background(AppColors.surface).padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        content = content,
    )
}

/**
 * Label takes the remaining width via weight(1f), pushing the value to the right edge.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f), color = AppColors.textSecondary, style = AppTypography.body)
        Text(value, color = AppColors.textPrimary, style = AppTypography.body)
    }
}

/**
 * Pill-shaped option with a gold fill when selected. The test tag is applied last, on the padded,
 * clickable text.
 */
@Composable
private fun Choice(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(AppShapes.pill)
            .background(if (selected) AppColors.actionGold else AppColors.background)
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small)
            .testTag(tag),
        color = AppColors.textPrimary,
        style = AppTypography.hint,
    )
}
