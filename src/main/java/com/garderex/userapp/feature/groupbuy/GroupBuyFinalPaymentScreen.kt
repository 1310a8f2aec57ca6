/*
 * Shows the final payment step of a group-buy order and turns every user action into a
 * GroupBuyFinalPaymentEvent sent to the view model. One state object from uiState decides whether
 * a spinner, a failure panel with retry or the order content is shown. One-off effects come on a
 * separate stream and become navigation callbacks or snackbar messages. Each overlay is shown only
 * from a flag in that state, and closing an overlay is also an event, so the view model decides
 * what is open.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.GroupBuyOrder
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmDialog
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmation
import com.garderex.userapp.feature.order.CloudProcAgreementSheet
import com.garderex.userapp.feature.order.OrderBottomSheet
import com.garderex.userapp.feature.order.OrderPayPasswordSheet
import com.garderex.userapp.navigation.AppRoutes

/**
 * Fixed express choices, each with a display label, a price kept as text and an integer. The third
 * choice is priced at 0.00.
 */
private val groupExpressOptions = listOf(
    GroupBuyExpressOption("顺丰陆运", "15.00", 2),
    GroupBuyExpressOption("顺丰空运", "24.00", 3),
    GroupBuyExpressOption("顺丰到付", "0.00", 4),
)

@Composable
fun GroupBuyFinalPaymentScreen(
    viewModel: GroupBuyFinalPaymentViewModel,
    onBack: () -> Unit,
    onNavigateOrders: () -> Unit,
    onNavigateMaterialPayment: (MaterialTopUpCheckout, (Double) -> Unit) -> Unit = { _, _ -> },
    onRequireRealName: () -> Unit,
    onManageAddresses: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection follows the lifecycle, so state is not gathered while the screen is below the
    // started state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, this sends Load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.sendEvent(GroupBuyFinalPaymentEvent.Load) }
    // Routes one-off effects from the view model to navigation and the message host.
    LaunchedEffect(Unit) {
        // Effects are handled one at a time. showSnackbar suspends until the message is dismissed,
        // so later effects wait behind it.
        viewModel.effect.collect { effect ->
            when (effect) {
                GroupBuyFinalPaymentEffect.NavigateOrders -> onNavigateOrders()
                // The returned balance reloads the order, so the material check runs on fresh figures.
                is GroupBuyFinalPaymentEffect.NavigateMaterialPayment -> onNavigateMaterialPayment(effect.checkout) { viewModel.sendEvent(GroupBuyFinalPaymentEvent.Load) }
                GroupBuyFinalPaymentEffect.NavigateRealName -> onRequireRealName()
                is GroupBuyFinalPaymentEffect.ShowMessage -> snackbarHostState.showSnackbar(effect.message)
            }
        }
    }

    Box(modifier = modifier.fillMaxSize().background(GroupBg), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            GroupBuyHeader(
                title = "确认团购订单",
                pagePath = AppRoutes.groupBuyPayment(viewModel.pinkId),
                onBack = onBack,
            )

            when {
                // The spinner replaces the page only when nothing has loaded yet. If loading is
                // true while an order is already present, the else branch keeps the content on
                // screen during a reload.
                state.loading && state.order == null -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = GroupGold)
                    }
                }
                // Reached when loading has finished without an order. The retry action sends the
                // same Load event as the first load.
                state.order == null -> {
                    CommonStatusContent(
                        type = CommonStatusType.LOAD_FAILED,
                        title = "团购订单加载失败，请重新尝试",
                        onAction = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.Load) },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                else -> GroupBuyFinalPaymentContent(state = state, onEvent = viewModel::sendEvent)
            }
        }

        // Placed after the column inside the Box, so messages draw on top of the page content.
        GroupMessageHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.Center))
    }

    // Overlays sit outside the Box and depend only on state flags, so several could be composed at
    // once if more than one flag were set.
    if (state.showAgreement) {
        CloudProcAgreementSheet(
            loading = state.agreementHtml.isBlank(),
            html = state.agreementHtml,
            onConfirm = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.ConfirmAgreement) },
            onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.CloseAgreement) },
        )
    }

    if (state.showPassword) {
        OrderPayPasswordSheet(
            verifying = state.paying,
            onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.DismissPassword) },
            onSubmit = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.SubmitPassword(it)) },
        )
    }

    if (state.showWeights) {
        // The weight sheet needs the order, so the flag alone shows nothing while order is null.
        state.order?.let { order ->
            GroupWeightSheet(
                order = order,
                onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.HideWeights) },
            )
        }
    }

    if (state.showAddressSheet) {
        GroupAddressSheet(
            addresses = state.addresses,
            selectedAddressId = state.selectedAddressId,
            onSelect = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.SelectAddress(it)) },
            onManage = {
                viewModel.sendEvent(GroupBuyFinalPaymentEvent.CloseAddresses)
                onManageAddresses()
            },
            onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.CloseAddresses) },
        )
    }

    if (state.showExpressSheet) {
        GroupExpressSheet(
            selected = state.selectedExpress,
            onSelect = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.SelectExpress(it)) },
            onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.CloseExpress) },
        )
    }

    if (state.showTopUpConfirm) {
        // The dialog appears only when the flag is set and the confirmation is non-null.
        state.topUpConfirmation?.let { confirmation ->
            MaterialTopUpConfirmDialog(
                confirmation = confirmation,
                isLoading = state.toppingUp,
                onDismiss = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.DismissTopUp) },
                onConfirm = { viewModel.sendEvent(GroupBuyFinalPaymentEvent.ConfirmTopUp) },
            )
        }
    }
}

/*
 * Renders the final-payment page of a group-buy order from a GroupBuyFinalPaymentState and holds
 * no state of its own: every user action goes out through onEvent as a GroupBuyFinalPaymentEvent.
 * A scrolling LazyColumn shows order, product, address, express, payment-detail and payment-method
 * sections. A Column pinned to the bottom of the enclosing Box overlays the list with the
 * agreement toggle, the payable amount and the submit button. The payable total and the paying and
 * materialInsufficient flags arrive precomputed in the state; only the spec text, the spec price
 * and the total additional fee are worked out here.
 */

@Composable
private fun GroupBuyFinalPaymentContent(
    state: GroupBuyFinalPaymentState,
    onEvent: (GroupBuyFinalPaymentEvent) -> Unit,
) {
    // While the order is null the function returns before emitting anything, so neither the list
    // nor the bottom bar appears; every section below can then read order without null checks.
    val order = state.order ?: return
    // The Box draws the list first and the bottom bar second, so the bar sits on top of the
    // scrolling content instead of taking space from it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            // The large bottom padding keeps the last section clear of the overlaid bottom bar.
            contentPadding = PaddingValues(
                start = AppSpacing.pageHorizontal,
                top = AppSpacing.pageVertical,
                end = AppSpacing.pageHorizontal,
                bottom = 136.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            item {
                GroupSection("订单信息") {
                    // A blank order id is shown as "--" so the row never looks empty.
                    GroupInfoRow("订单编号", order.orderId.ifBlank { "--" })
                    GroupInfoRow("下单时间", order.addTimeMs.toGroupDateTime())
                }
            }
            item {
                GroupSection("商品信息") {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only the first image is used; with an empty image list the model is null
                        // and just the grey 92dp background shows.
                        AsyncImage(
                            model = order.images.firstOrNull(),
                            contentDescription = order.combinationName,
                            modifier = Modifier
                                .size(92.dp)
                                .clip(AppShapes.card)
                                .background(Color(0xFFF2F2F2)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(AppSpacing.small))
                        // The minimum height of 92dp matches the image size, so SpaceBetween
                        // spreads the name, spec and price over the full image height even when
                        // the text is short.
                        Column(
                            Modifier
                                .weight(1f)
                                .heightIn(min = 92.dp),
                            verticalArrangement = Arrangement.SpaceBetween,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                order.combinationName,
                                color = GroupText,
                                fontWeight = FontWeight.Bold,
                                style = AppTypography.sectionTitle,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Each attribute becomes "key:value", joined by two spaces, so {颜色:金,
                            // 尺寸:M} gives "颜色:金  尺寸:M". With no attributes the text falls back to
                            // productAttrValue's suk, and to the default-spec label when that is
                            // blank or productAttrValue is null.
                            val attrText = order.productAttributes
                                .joinToString("  ") { "${it.key}:${it.value}" }
                                .ifBlank { order.productAttrValue?.suk.orEmpty().ifBlank { "默认规格" } }
                            Text(
                                attrText,
                                color = GroupHint,
                                style = AppTypography.assistLabel,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The spec price is weight × laborCost + additionalFee, and any field
                            // that does not parse counts as 0. For example, weight "3.5",
                            // laborCost "20" and fee "10" give 3.5 × 20 + 10 = 80.0, which
                            // toMoneyText then formats. A null productAttrValue yields an empty
                            // string.
                            val attrPrice = order.productAttrValue?.let { attrValue ->
                                val weight = attrValue.weight.toDoubleOrNull() ?: 0.0
                                val laborCost = attrValue.laborCost.toDoubleOrNull() ?: 0.0
                                val fee = attrValue.additionalFee.toDoubleOrNull() ?: 0.0
                                toMoneyText(weight * laborCost + fee)
                            }.orEmpty()
                            // An empty spec price, which happens when productAttrValue is null,
                            // falls back to the pink's totalWage.
                            Text(
                                "拼团价：¥${attrPrice.ifBlank { order.pink.totalWage }}",
                                color = GroupRed,
                                fontWeight = FontWeight.Bold,
                                style = AppTypography.body,
                            )
                        }
                    }
                }
            }
            item {
                GroupSection("收货地址") {
                    val selectedAddress = state.selectedAddress
                    // The whole row emits OpenAddresses, so it opens the picker whether or not an
                    // address is already selected.
                    Row(
                        Modifier.fillMaxWidth().finalClick { onEvent(GroupBuyFinalPaymentEvent.OpenAddresses) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            if (selectedAddress == null) {
                                Text("请选择收货地址", color = GroupHint, style = AppTypography.body)
                            } else {
                                Text(
                                    "${selectedAddress.recipient}  ${selectedAddress.phone}",
                                    color = GroupText,
                                    fontWeight = FontWeight.Medium,
                                    style = AppTypography.body,
                                )
                                Spacer(Modifier.height(AppSpacing.tiny))
                                Text(
                                    selectedAddress.region + selectedAddress.detail,
                                    color = GroupHint,
                                    style = AppTypography.hint,
                                    maxLines = 2,
                                )
                            }
                        }
                        Text("›", color = GroupHint, style = AppTypography.largeSymbol)
                    }
                }
            }
            item {
                GroupSection("快递方式") {
                    // The whole row emits OpenExpress, and its label switches to the hint colour
                    // until an express option is chosen.
                    Row(
                        Modifier.fillMaxWidth().finalClick { onEvent(GroupBuyFinalPaymentEvent.OpenExpress) },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val selectedExpress = state.selectedExpress
                        Text(
                            selectedExpress?.label ?: "请选择快递方式",
                            color = if (selectedExpress == null) GroupHint else GroupText,
                            style = AppTypography.body,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The fee appears only once an express option is selected, while the
                            // arrow is always shown.
                            if (selectedExpress != null) {
                                Text("¥${selectedExpress.feeYuan}", color = GroupRed, style = AppTypography.body)
                            }
                            Spacer(Modifier.width(AppSpacing.compact))
                            Text("›", color = GroupHint, style = AppTypography.largeSymbol)
                        }
                    }
                }
            }
            item {
                GroupSection("商品支付明细") {
                    GroupInfoRow("克重", "${order.pink.defaultWeight}g")
                    GroupInfoRow("数量", "×${order.purchaseQuantity}")
                    // This is the only clickable row in the breakdown; tapping it emits
                    // ShowWeights to reveal the per-item weights.
                    GroupInfoRow(
                        "实际总克重（点击查看明细）",
                        "${order.pink.actualWeight}g",
                        valueColor = GroupGoldDark,
                        onClick = { onEvent(GroupBuyFinalPaymentEvent.ShowWeights) },
                    )
                    GroupInfoRow("工费/g", "${order.pink.wage}元/g")
                    GroupInfoRow("工费", "${order.pink.totalWage}元")
                    // The postage row is added only after an express option is selected, so the
                    // row count of this section changes with that choice.
                    state.selectedExpress?.let { express ->
                        GroupInfoRow("邮费", "${express.feeYuan}元")
                    }
                    // The fee rows appear only when additionalFee parses to a positive number. The
                    // total multiplies the per-item fee by purchaseQuantity, so "5" with a
                    // quantity of 3 shows 15.
                    if ((order.additionalFee.toDoubleOrNull() ?: 0.0) > 0.0) {
                        GroupInfoRow("附加费", "${order.additionalFee}元")
                        GroupInfoRow(
                            "总附加费",
                            "${toMoneyText((order.additionalFee.toDoubleOrNull() ?: 0.0) * order.purchaseQuantity)}元",
                        )
                    }
                    // The total is taken from state.payableYuan and is not summed from the rows
                    // above, so it matches them only as far as the state derives it from the same
                    // values.
                    GroupInfoRow("合计", "${state.payableYuan}元", valueColor = GroupRed)
                }
            }
            item {
                GroupSection("支付方式") {
                    // The section also receives the order, so the payment options can depend on
                    // order data as well as on the state.
                    PaymentMethodsSection(state, onEvent, order)
                }
            }
        }

        // The bar is aligned to the bottom and given the surface background, so list content
        // scrolls behind it without showing through. navigationBarsPadding lifts it above the
        // system navigation bar. If this bar grows taller, the 136dp bottom padding of the list
        // must grow too, or the last section will stay hidden under it.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(AppColors.surface)
                .navigationBarsPadding()
                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
        ) {
            // The checkbox toggle and the agreement link emit separate events, so tapping the
            // label text can open the agreement without changing the checked state.
            GroupAgreementRow(
                checked = state.agreementChecked,
                agreementName = "云加工协议",
                onToggle = { onEvent(GroupBuyFinalPaymentEvent.ToggleAgreement) },
                onOpenAgreement = { onEvent(GroupBuyFinalPaymentEvent.OpenAgreement) },
            )
            Spacer(Modifier.height(AppSpacing.small))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                    Text("应付：", color = GroupText, style = AppTypography.body)
                    Text("¥${state.payableYuan}", color = GroupRed, fontWeight = FontWeight.Bold, style = AppTypography.pageTitle)
                }
                // When materialInsufficient is set, the label changes to the material top-up
                // action. Both labels call submitClick with the full state and onEvent. The button
                // is disabled while paying, so it cannot be tapped again until the state clears
                // that flag.
                GroupSubmitButton(
                    text = if (state.materialInsufficient) "去补料" else "确认支付",
                    loading = state.paying,
                    enabled = !state.paying,
                    modifier = Modifier.width(142.dp),
                    onClick = { primaryAction(onEvent, state) },
                )
            }
        }
    }
}

/*
 * Renders pieces of the group-buy final payment screen: a residual-material deduction row with a
 * top-up prompt, then balance and Alipay payment rows, plus a primary-action helper and an address
 * picker sheet. Nothing here changes state itself; every tap is sent as a
 * GroupBuyFinalPaymentEvent through onEvent, so the shown selection and top-up prompt change only
 * when the caller passes a new GroupBuyFinalPaymentState.
 */

/**
 * Emits several sibling composables with no container of its own, so the caller's parent layout
 * decides how they stack.
 */
@Composable
private fun PaymentMethodsSection(
    state: GroupBuyFinalPaymentState,
    onEvent: (GroupBuyFinalPaymentEvent) -> Unit,
    order: GroupBuyOrder,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("余料抵扣", style = AppTypography.body, color = GroupText, fontWeight = FontWeight.Medium)
            // residualWeight is shown as it comes, with a "g" suffix and no rounding or unit
            // conversion.
            Text("可用余料：${order.residualWeight}g", style = AppTypography.assistLabel, color = GroupHint)
        }
        // The top-up chip shows only while materialInsufficient is true, and tapping it sends
        // TopUpMaterial, the same event primaryAction sends in that case.
        if (state.materialInsufficient) {
            Text(
                text = "余料不足，去补料",
                modifier = Modifier
                    .clip(AppShapes.largeCard)
                    .background(Color(0x15FD5F3C))
                    .finalClick { onEvent(GroupBuyFinalPaymentEvent.TopUpMaterial) }
                    .padding(horizontal = AppSpacing.small, vertical = AppSpacing.compact),
                style = AppTypography.hint,
                color = GroupRed,
            )
        }
    }
    Box(modifier = Modifier.fillMaxWidth().height(AppBorders.divider).background(Color(0xFFF2F2F2)))

    // Only the balance row has a subtitle: the balance held in fen (hundredths of a yuan) is
    // turned into yuan text by fenToYuan.
    GroupPaymentMethodRow(
        method = GroupBuyPayMethod.BALANCE,
        selected = state.paymentMethod == GroupBuyPayMethod.BALANCE,
        balanceText = state.balanceFen.fenToYuan(),
        onClick = { onEvent(GroupBuyFinalPaymentEvent.SelectPayment(GroupBuyPayMethod.BALANCE)) },
    )
    Box(modifier = Modifier.fillMaxWidth().height(AppBorders.divider).background(Color(0xFFF2F2F2)))
    GroupPaymentMethodRow(
        method = GroupBuyPayMethod.ALIPAY,
        selected = state.paymentMethod == GroupBuyPayMethod.ALIPAY,
        onClick = { onEvent(GroupBuyFinalPaymentEvent.SelectPayment(GroupBuyPayMethod.ALIPAY)) },
    )
}

// Primary button: top up material first when it is insufficient, otherwise pay.
private fun primaryAction(onEvent: (GroupBuyFinalPaymentEvent) -> Unit, state: GroupBuyFinalPaymentState) {
    onEvent(if (state.materialInsufficient) GroupBuyFinalPaymentEvent.TopUpMaterial else GroupBuyFinalPaymentEvent.Pay)
}

@Composable
private fun GroupAddressSheet(
    addresses: List<Address>,
    selectedAddressId: Long,
    onSelect: (Long) -> Unit,
    onManage: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Picking or managing an address only forwards the callback. OrderBottomSheet closes only
    // through onDismiss, so closing after a pick is left to the caller.
    OrderBottomSheet(onDismiss = onDismiss) {
        groupAddressSheetContent(
            addresses = addresses,
            onSelectAddress = { onSelect(it.id) },
            selectedAddressId = selectedAddressId,
            onManageAddress = onManage,
        )
    }
}

/*
 * Builds the bottom-sheet bodies used for group-buy final payment: an address picker and an
 * express-option picker. The address content is a ColumnScope extension that stacks a title, then
 * either an empty hint or a height-capped lazy list whose rows come from groupAddressItem, then a
 * management button. No selection state is kept here. The caller passes in the selected address id
 * or express option and gets choices back through callbacks, so the caller must update those
 * values itself.
 */

// Content of the address-picking sheet: the title, the saved address list or an
// empty hint, and the button that opens address management.
@Composable
fun ColumnScope.groupAddressSheetContent(
    addresses: List<Address>,
    onSelectAddress: (Address) -> Unit,
    selectedAddressId: Long,
    onManageAddress: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "选择收货地址",
            color = GroupText,
            style = AppTypography.pageTitle,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(AppSpacing.small))
        // With no addresses, a centered hint sits in a box at least 96dp tall, so the sheet keeps
        // some height in place of the list.
        if (addresses.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("暂无收货地址", color = GroupHint, style = AppTypography.hint)
            }
        } else {
            // Shows at most four rows before the list starts scrolling.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((addresses.size.coerceAtMost(4) * 76).dp),
            ) {
                // Each row is keyed by address id, so ids must be unique in the list. The height
                // above is 76dp per row: 2 addresses give 152dp, and 10 addresses are capped at 4
                // × 76 = 304dp.
                items(addresses.size, key = { addresses[it].id }) {
                    groupAddressItem(addresses, onSelectAddress, selectedAddressId, it)
                }
            }
        }
        Spacer(modifier = Modifier.height(AppSpacing.small))
        // The button sits outside the if/else, so it shows whether or not any addresses exist.
        GroupPrimaryButton("管理收货地址", modifier = Modifier.fillMaxWidth(), onClick = onManageAddress)
    }
}

// One 76dp address row: recipient and phone over the full address, with the selection dot.
@Composable
private fun groupAddressItem(
    addresses: List<Address>,
    onSelectAddress: (Address) -> Unit,
    selectedAddressId: Long,
    index: Int,
) {
    val address = addresses[index]
    Row(Modifier.fillMaxWidth().height(76.dp).finalClick { onSelectAddress(address) }, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${address.recipient}  ${address.phone}", color = GroupText, style = AppTypography.body)
            Text(address.region + address.detail, color = GroupHint, style = AppTypography.hint, maxLines = 2)
        }
        Spacer(Modifier.width(AppSpacing.medium))
        GroupOptionDot(address.id == selectedAddressId)
    }
}

/**
 * Wraps the express content in OrderBottomSheet. onDismiss goes to both the sheet and the content,
 * so either one can close it.
 */
@Composable
private fun GroupExpressSheet(
    selected: GroupBuyExpressOption?,
    onSelect: (GroupBuyExpressOption) -> Unit,
    onDismiss: () -> Unit,
) {
    OrderBottomSheet(onDismiss = onDismiss) {
        ExpressSheetContent(current = selected, onSelect = onSelect, onClose = onDismiss)
    }
}

/*
 * Shows the express-delivery choices as a bottom-sheet body: one tappable row per entry in
 * groupExpressOptions, and a close button. The caller owns the selection. It passes the chosen
 * option in as current and receives taps through onSelect and onClose. This code never changes the
 * selection itself.
 */

// Content of the express-option bottom sheet: one selectable row per option and a close button.
@Composable
private fun ColumnScope.ExpressSheetContent(
    current: GroupBuyExpressOption?,
    onSelect: (GroupBuyExpressOption) -> Unit,
    onClose: () -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large, vertical = AppSpacing.large)) {
        Text("选择快递方式", style = AppTypography.pageTitle, color = GroupText, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(AppSpacing.small))
        groupExpressOptions.forEach { option ->
            Row(Modifier.fillMaxWidth().heightIn(min = 58.dp).finalClick { onSelect(option) }, verticalAlignment = Alignment.CenterVertically) {
                Text(option.label, Modifier.weight(1f), color = GroupText, style = AppTypography.body)
                // The fee goes in through its string form with a ¥ prefix and no formatting, so a
                // feeYuan of 12 shows as ¥12.
                Text("¥${option.feeYuan}", color = GroupRed, style = AppTypography.body)
                Spacer(Modifier.width(AppSpacing.medium))
                // Options are matched by type rather than by instance. A null current marks no
                // row.
                GroupOptionDot(current != null && current.type == option.type)
            }
        }
        Spacer(Modifier.height(AppSpacing.small))
        // Closing never calls onSelect, so the caller's existing choice stays as it was.
        GroupPrimaryButton("关闭", onClick = onClose, modifier = Modifier.fillMaxWidth())
    }
}

// Clickable without a visual indication.
@Composable
private fun Modifier.finalClick(onClick: () -> Unit): Modifier {
    // remember keeps the same interaction source across recompositions at each call site. With
    // indication set to null, no ripple is drawn.
    return this.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
}
