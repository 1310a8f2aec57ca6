/*
 * Renders the group-buy deposit payment screen from a view model's `uiState` and sends every user
 * action back as a `GroupBuyDepositEvent`. `GroupBuyDepositScreen` collects the state, loads data
 * once and turns one-shot effects into navigation or snackbar messages. It also shows the
 * agreement and pay-password sheets whenever their state flags are set. `GroupBuyDepositContent`
 * only reads state and reports taps through `onEvent`. It lays out the product card, the payment
 * choices and a bottom bar with the agreement row and pay button.
 */
package com.garderex.userapp.feature.groupbuy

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
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuySpecOption
import com.garderex.userapp.feature.order.CloudProcAgreementSheet
import com.garderex.userapp.feature.order.OrderPayPasswordSheet
import com.garderex.userapp.navigation.AppRoutes

/**
 * Entry composable that connects the view model to the UI: state flows in through `uiState`,
 * events go out through `sendEvent`, and the `onBack` and `onNavigateOrders` callbacks run only
 * when matching effects arrive.
 */
@Composable
fun GroupBuyDepositScreen(
    viewModel: GroupBuyDepositViewModel,
    onBack: () -> Unit,
    onNavigateOrders: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `collectAsStateWithLifecycle` pauses collection while the lifecycle is below STARTED, so a
    // backgrounded screen does not keep recomposing from state updates.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // `remember` keeps one `SnackbarHostState` across recompositions, so messages queued by
    // `showSnackbar` survive redraws and reach `GroupMessageHost` below.
    val snackbar = remember { SnackbarHostState() }

    // Keyed on `Unit`, so `Load` is sent each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(GroupBuyDepositEvent.Load)
    }

    // Collects effects for as long as the screen stays composed. Collection is sequential and
    // `showSnackbar` suspends until its message is dismissed, so a later effect, such as
    // navigation, waits behind a visible message.
    LaunchedEffect(Unit) {
        viewModel.effect.collect { effect ->
            when (effect) {
                GroupBuyDepositEffect.NavigateOrders -> onNavigateOrders()
                GroupBuyDepositEffect.NavigateBack -> onBack()
                is GroupBuyDepositEffect.ShowMessage -> snackbar.showSnackbar(effect.message)
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(GroupBg),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The header's back action sends `CancelReservation` instead of calling `onBack`, so
            // in this code leaving the screen happens only through a later `Back` effect.
            // `pagePath` is rebuilt on each recomposition from the latest order id, quantity and
            // spec.
            GroupBuyHeader(
                title = "支付定金",
                pagePath = AppRoutes.groupBuyDeposit(
                    activityId = viewModel.activityId,
                    pinkOrderId = state.pinkOrderId,
                    quantity = state.purchaseQuantity,
                    attrValueId = state.selectedSpecId,
                ),
                onBack = { viewModel.sendEvent(GroupBuyDepositEvent.CancelReservation) },
            )
            // The spinner replaces the content only before any detail has arrived. For example,
            // loading=true with detail=null shows the spinner, while loading=true with detail
            // present keeps the content visible during a reload.
            if (state.loading && state.detail == null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = GroupGold)
                }
            } else {
                GroupBuyDepositContent(
                    state = state,
                    onEvent = viewModel::sendEvent,
                )
            }
        }
        // Placed after the `Column` inside the same `Box`, so snackbar messages draw centered on
        // top of the page.
        GroupMessageHost(
            hostState = snackbar,
            modifier = Modifier.align(Alignment.Center),
        )
    }

    // The agreement sheet shows its loading state while `agreementHtml` is blank. Confirming or
    // closing it goes back to the view model as an event, which decides when `showAgreement` turns
    // off.
    if (state.showAgreement) {
        CloudProcAgreementSheet(
            loading = state.agreementHtml.isBlank(),
            html = state.agreementHtml,
            onConfirm = { viewModel.sendEvent(GroupBuyDepositEvent.ConfirmAgreement) },
            onDismiss = { viewModel.sendEvent(GroupBuyDepositEvent.CloseAgreement) },
        )
    }
    // `verifying` follows `paying`, and the entered password travels inside `SubmitPassword`.
    // This composable never hides the sheet itself; it waits for `showPassword` to change.
    if (state.showPassword) {
        OrderPayPasswordSheet(
            verifying = state.paying,
            onDismiss = { viewModel.sendEvent(GroupBuyDepositEvent.DismissPassword) },
            onSubmit = { viewModel.sendEvent(GroupBuyDepositEvent.SubmitPassword(it)) },
        )
    }
}

/**
 * Stateless body of the screen: every value comes from `state`, and every tap becomes an event
 * passed to `onEvent`.
 */
@Composable
private fun GroupBuyDepositContent(
    state: GroupBuyDepositState,
    onEvent: (GroupBuyDepositEvent) -> Unit,
) {
    // When `detail` is null, the spec, product text and deposit below all fall back to their
    // placeholders, and the pay button stays disabled.
    val detail = state.detail
    // Falls back to the first spec when the selected one is not found.
    val selectedSpec: GroupBuySpecOption? = detail?.specs?.let { specs ->
        specs.firstOrNull { it.attrValueId == state.selectedSpecId } ?: specs.firstOrNull()
    }
    // A missing detail or a blank amount both become "0.00", so the card and the footer show
    // "¥0.00" rather than a bare "¥".
    val deposit = detail?.depositAmountYuan.orEmpty().ifBlank { "0.00" }
    Box(modifier = Modifier.fillMaxSize()) {
        // The bottom bar shares this `Box` and overlays the list, so the list's bottom content
        // padding is what lets the last card scroll out from under it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = AppSpacing.pageHorizontal,
                top = AppSpacing.pageVertical,
                end = AppSpacing.pageHorizontal,
                bottom = 118.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppShapes.card)
                        .background(AppColors.surface)
                        .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.medium),
                ) {
                    val product = detail?.product
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Prefers the first slider image and falls back to `product.image`. When
                        // neither exists the model is null and only the grey background shows.
                        AsyncImage(
                            model = product?.sliderImages?.firstOrNull() ?: product?.image,
                            contentDescription = product?.storeName,
                            modifier = Modifier
                                .size(86.dp)
                                .clip(AppShapes.card)
                                .background(Color(0xFFF2F2F2)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(AppSpacing.small))
                        // A minimum height equal to the image's 86.dp lets `SpaceBetween` spread
                        // the name, spec row and participant line across the full image height,
                        // even when the name is one line.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 86.dp),
                            verticalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(
                                text = product?.storeName.orEmpty().ifBlank { "团购商品" },
                                style = AppTypography.sectionTitle,
                                color = GroupText,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // Shows the selected spec's `suk`, with a fixed fallback label
                                // when no spec matched, the list was empty, or `suk` is blank.
                                Text(
                                    text = selectedSpec?.suk.orEmpty().ifBlank { "默认规格" },
                                    style = AppTypography.hint,
                                    color = GroupHint,
                                )
                                Text("×${state.purchaseQuantity}", style = AppTypography.hint, color = GroupText)
                            }
                            // Missing product values become 0, so a card without detail reads
                            // "0/0".
                            Text(
                                text = "已拼团人数：${product?.sales ?: 0}/${product?.people ?: 0}人",
                                style = AppTypography.assistLabel,
                                color = GroupHint,
                            )
                        }
                    }
                    Spacer(Modifier.height(AppSpacing.medium))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(AppBorders.divider)
                            .background(Color(0xFFF1F1F1)),
                    )
                    Spacer(Modifier.height(AppSpacing.medium))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("应付定金", style = AppTypography.body, color = GroupText)
                        // The same `deposit` string feeds the footer total, so the card amount and
                        // the total always match.
                        Text(
                            text = "¥$deposit",
                            style = AppTypography.keyData,
                            color = GroupRed,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // Each row's `selected` flag is a comparison with `state.paymentMethod`, so exactly
            // one row is highlighted when the method is one of these two. Only the balance row
            // gets `balanceText`, converted from fen by `fenToYuan`.
            item {
                GroupSection(title = "支付方式") {
                    GroupPaymentMethodRow(
                        GroupBuyPayMethod.BALANCE,
                        selected = state.paymentMethod == GroupBuyPayMethod.BALANCE,
                        balanceText = state.balanceFen.fenToYuan(),
                        onClick = { onEvent(GroupBuyDepositEvent.SelectPayment(GroupBuyPayMethod.BALANCE)) },
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(AppBorders.divider)
                            .background(Color(0xFFF2F2F2)),
                    )
                    GroupPaymentMethodRow(
                        GroupBuyPayMethod.ALIPAY,
                        selected = state.paymentMethod == GroupBuyPayMethod.ALIPAY,
                        onClick = { onEvent(GroupBuyDepositEvent.SelectPayment(GroupBuyPayMethod.ALIPAY)) },
                    )
                }
            }
        }

        // Aligned to the bottom of the outer `Box` and drawn after the list, so it stays on top
        // while the list scrolls. `navigationBarsPadding` keeps it above the system navigation
        // bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(AppColors.surface)
                .navigationBarsPadding()
                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
        ) {
            // Tapping the check mark and opening the agreement text are separate events, so
            // viewing the agreement does not toggle `agreementChecked` here.
            GroupAgreementRow(
                checked = state.agreementChecked,
                agreementName = "定金支付协议",
                suffix = "，了解定金不退规则。",
                onToggle = { onEvent(GroupBuyDepositEvent.ToggleAgreement) },
                onOpenAgreement = { onEvent(GroupBuyDepositEvent.OpenAgreement) },
            )
            Spacer(Modifier.height(AppSpacing.small))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text("合计：", style = AppTypography.body, color = GroupText)
                    Text(
                        text = "¥$deposit",
                        style = AppTypography.pageTitle,
                        color = GroupRed,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The button is disabled while a payment is in flight and until detail has loaded,
                // which blocks repeat taps during a payment. It shows its loading state from the
                // same `paying` flag.
                GroupSubmitButton(
                    text = "立即支付",
                    loading = state.paying,
                    enabled = !state.paying && detail != null,
                    modifier = Modifier.width(140.dp),
                    onClick = { onEvent(GroupBuyDepositEvent.Pay) },
                )
            }
        }
    }
}
