/*
 * Renders a group-buy product detail screen from GroupBuyDetailViewModel's uiState flow and its
 * one-shot effect flow. On entry the screen sends Load once, then shows a spinner, a retryable
 * status view or the product content, depending on whether detail has arrived. User actions go
 * through onEvent, which checks login before passing Join to the view model; all other events pass
 * straight through. Effects from the view model either navigate to the deposit step or show a
 * snackbar in GroupMessageHost. The spec dialog appears whenever state.showSpecSheet is true, and
 * its controls only send events, so the view model owns the selection and the quantity.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.domain.repository.AuthRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun GroupBuyDetailScreen(
    viewModel: GroupBuyDetailViewModel,
    onBack: () -> Unit,
    onNavigateDeposit: (Long, String, Int, String) -> Unit,
    authRepository: AuthRepository? = null,
    onRequireLogin: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The lambda is remembered with its captured values as keys, so child composables get the same
    // instance on each recomposition until the scope, view model, repository or login callback
    // changes.
    val onEvent = remember(scope, viewModel, authRepository, onRequireLogin) {
        { event: GroupBuyDetailEvent ->
            // Joining a group requires login; other events go straight to the view model.
            if (event == GroupBuyDetailEvent.Join) {
                scope.launch {
                    // first() reads the current login value, suspending until the flow emits one.
                    // With a null authRepository the comparison is false, so Join without a
                    // repository always ends in onRequireLogin.
                    val isLoggedIn = authRepository?.isLoggedIn?.first() == true
                    if (isLoggedIn) {
                        viewModel.sendEvent(event)
                    } else {
                        onRequireLogin()
                    }
                }
            } else {
                viewModel.sendEvent(event)
            }
            // The if branch yields a Job from launch, so the explicit Unit keeps the lambda's type
            // as (GroupBuyDetailEvent) -> Unit.
            Unit
        }
    }

    // Keyed on Unit, so Load is sent once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(GroupBuyDetailEvent.Load)
    }
    // Effects are handled one at a time. showSnackbar suspends until the snackbar is dismissed or
    // times out, so a ToPay emitted during a message is handled only after the message goes away.
    LaunchedEffect(Unit) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is GroupBuyDetailEffect.ToPay -> onNavigateDeposit(effect.activityId, effect.groupCode, effect.gbrmId, effect.specText)
                is GroupBuyDetailEffect.ShowMessage -> snackbarHostState.showSnackbar(effect.message)
            }
        }
    }

    Box(modifier = modifier.fillMaxSize().background(groupBg)) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GroupBuyDetailHeader(
                activityId = viewModel.activityId,
                onBack = onBack
            )

            val detail = state.detail
            // The branch order matters. The spinner appears only while loading with no detail, so
            // a reload after detail exists keeps the content on screen. Detail that is null while
            // not loading falls to the error view.
            when {
                state.loading && detail == null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = groupGold)
                    }
                }

                detail == null -> {
                    // When error is null, the fixed fallback text is shown, and the status type is
                    // inferred from an empty error string.
                    val message = state.error ?: "商品信息加载失败"
                    CommonStatusContent(
                        type = inferCommonStatusType("团购商品加载失败", state.error.orEmpty()),
                        message = message,
                        onAction = remember(viewModel) { { viewModel.sendEvent(GroupBuyDetailEvent.Load) } },
                        modifier = Modifier.fillMaxSize()
                    )
                }

                else -> {
                    GroupBuyDetailContent(
                        state = state,
                        onEvent = onEvent
                    )
                }
            }
        }
        // Placed after the Column inside the Box, so the message host draws above the content at
        // the center.
        GroupMessageHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.Center)
        )
    }

    // The sheet opens even when detail is null. In that case specList is skipped and only the
    // quantity row and the confirm button appear.
    if (state.showSpecSheet) {
        GroupSpecSheet(
            detail = state.detail,
            selectedAttrValueId = state.selectedAttrValueId,
            quantity = state.quantity,
            onSelectSpec = remember(viewModel) { { valueId: String -> viewModel.sendEvent(GroupBuyDetailEvent.SelectSpec(valueId)) } },
            onDecrease = remember(viewModel) { { viewModel.sendEvent(GroupBuyDetailEvent.ChangeQuantity(-1)) } },
            onIncrease = remember(viewModel) { { viewModel.sendEvent(GroupBuyDetailEvent.ChangeQuantity(1)) } },
            onClose = remember(viewModel) { { viewModel.sendEvent(GroupBuyDetailEvent.CloseSpecSheet) } }
        )
    }
}

@Composable
private fun GroupBuyDetailContent(
    state: GroupBuyDetailState,
    onEvent: (GroupBuyDetailEvent) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(groupBg)
    ) {

        // The 82dp padding applies on all four sides, including the bottom, where
        // GroupBuyBottomBar overlaps the list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(82.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                GroupBuyHeroCard(state = state, onEvent = onEvent)
            }
            item {
                GroupBuySquadCard(state = state)
            }
            item {
                GroupBuyGuideCard()
            }
        }
        // Drawn after the LazyColumn in the same Box, so the bar sits over the list's bottom edge.
        GroupBuyBottomBar(
            state = state,
            onEvent = onEvent,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

@Composable
private fun GroupSpecSheet(
    detail: GroupBuyProductDetail?,
    selectedAttrValueId: String,
    quantity: Int,
    onSelectSpec: (String) -> Unit,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    onClose: () -> Unit
) {
    // Tapping outside the dialog, pressing back and pressing confirm all call onClose, which sends
    // CloseSpecSheet. There is no separate confirm event, because each selection and quantity
    // change was already sent when it happened.
    Dialog(onDismissRequest = onClose) {
        Card(
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 80.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = "选择规格", color = groupInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Each spec gets one row: its attribute label takes the remaining width on the
                // left, followed by one button per value.
                detail?.specList?.forEach { spec ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = spec.attr.attrValue, color = groupMuted, modifier = Modifier.weight(1f))
                        spec.attrValues.forEach { value ->
                            val selected = value.id == selectedAttrValueId
                            OutlinedButton(
                                onClick = { onSelectSpec(value.id) },
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = if (selected) groupGold.copy(alpha = 0.14f) else Color.White,
                                    contentColor = if (selected) Color(0xFF6D4B2C) else groupSoft
                                )
                            ) {
                                Text(value.attrValue)
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "购买数量", color = groupInk, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.weight(1f))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The buttons send ChangeQuantity(-1) and ChangeQuantity(1). Any bound on
                        // the quantity is left to the view model, and this row just displays the
                        // value it is given.
                        IconButton(onClick = onDecrease, modifier = Modifier.size(36.dp)) {
                            Text("−", fontSize = 18.sp)
                        }
                        Text("$quantity", color = groupInk)
                        IconButton(onClick = onIncrease, modifier = Modifier.size(36.dp)) {
                            Text("+", fontSize = 18.sp)
                        }
                    }
                }

                // Confirm only closes the sheet. It does not trigger Join or payment.
                Button(
                    onClick = onClose,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = groupGoldBright,
                        contentColor = groupInk
                    )
                ) {
                    Text("确认")
                }
            }
        }
    }
}
