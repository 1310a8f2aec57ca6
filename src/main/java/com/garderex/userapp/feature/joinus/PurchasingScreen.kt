/*
 * Renders the purchasing agent (代购) page from PurchasingViewModel, one page at a time: a loader,
 * the load error with a retry, the application form with its reason, the review card of a pending
 * or rejected application, or the approved agent's dashboard with its income-detail sheet.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay

/**
 * state.page alone picks the body under the top bar. The income sheet and the toast are drawn on
 * top independently of the page, so the sheet stays over whichever page is showing while
 * incomePopupOpen is true.
 */
@Composable
fun PurchasingScreen(
    viewModel: PurchasingViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val toast = remember { mutableStateOf<String?>(null) }
    // ShowToast is the only effect handled, and each message is written straight into the toast
    // holder.
    LaunchedEffect(Unit) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is PurchasingEffect.ShowToast -> toast.value = effect.message
            }
        }
    }
    // A new message restarts the 1800 ms timer. Writing the same text again keeps the current
    // timer running.
    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            delay(1800)
            toast.value = null
        }
    }

    Box(Modifier.fillMaxSize().background(JoinUsApplicationPageBg)) {
        Column(Modifier.fillMaxSize()) {
            AppTopBar("代购", "purchasing", onBack = onBack)
            when (state.page) {
                PurchasingPage.LOADING -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = AppColors.actionGold)
                }
                // The error page shows a fixed network hint rather than any message from the
                // state, and its retry sends Load.
                PurchasingPage.ERROR -> JoinUsStatusCard(
                    title = "加载失败",
                    description = "请检查网络后重试",
                    tone = Color(0xFFE84C3D),
                    action = "重试",
                    onAction = { viewModel.sendEvent(PurchasingEvent.Load) },
                    modifier = Modifier.weight(1f),
                )
                // The apply form scrolls within the weighted space. Typing sends
                // ApplyReasonChanged, and the text shown is whatever the view model keeps in
                // applyReason.
                PurchasingPage.APPLY -> Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState())
                        .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                ) {
                    TalentFormCard("申请成为代购") {
                        TalentField(
                            label = "申请理由",
                            value = state.applyReason,
                            hint = "请说明您的代购经验或客户资源",
                            minHeight = 82,
                            onChange = { viewModel.sendEvent(PurchasingEvent.ApplyReasonChanged(it)) },
                        )
                        // Shows the reason's current length out of 150, for example 42/150.
                        Text("${state.applyReason.length}/150", Modifier.align(Alignment.End), color = AppColors.textHint, style = AppTypography.hint)
                    }
                    AppSubmitButton(
                        text = "提交申请",
                        loading = state.submitting,
                        onClick = { viewModel.sendEvent(PurchasingEvent.SubmitApplication) },
                    )
                }
                // A rejected application can be edited again; a pending one can only be reloaded.
                PurchasingPage.REVIEW -> {
                    // rejected selects the title, text, colour and action of the card below
                    // together.
                    val rejected = state.application.rejected
                    // A pending application uses statusName when it is not blank, otherwise 审核中. A
                    // rejected one always uses the fixed rejection title, with auditRemark or a
                    // default hint as its text.
                    JoinUsStatusCard(
                        title = if (rejected) "审核未通过" else state.application.statusName.ifBlank { "审核中" },
                        description = if (rejected) state.application.auditRemark.ifBlank { "请修改申请理由后重新提交" } else "请耐心等待审核结果，审核通过后将通知您",
                        tone = if (rejected) Color(0xFFE84C3D) else Color(0xFFE59B28),
                        action = if (rejected) "重新申请" else "刷新状态",
                        onAction = { viewModel.sendEvent(if (rejected) PurchasingEvent.EditApplication else PurchasingEvent.Load) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // The dashboard takes the weighted space and scrolls on its own.
                PurchasingPage.DASHBOARD -> PurchasingDashboard(state, viewModel, Modifier.weight(1f))
            }
        }
        // The sheet is drawn after the column, so it covers the page. The toast comes later still
        // and stays visible over the sheet.
        if (state.incomePopupOpen) {
            JoinUsSheet("收入明细", onClose = { viewModel.sendEvent(PurchasingEvent.CloseIncomeDetail) }) {
                // Each income becomes a title, a value and a detail line. The title is
                // incomeTypeDesc, or 代购收入 when blank; the value is the amount; the detail is
                // createTime and statusDesc separated by two spaces.
                JoinUsPagedRows(
                    rows = state.incomes.map { Triple(it.incomeTypeDesc.ifBlank { "代购收入" }, it.amount, "${it.createTime}  ${it.statusDesc}") },
                    loading = state.incomeLoading,
                    error = state.incomeError,
                    hasMore = state.incomeHasMore,
                    loadingMore = state.incomeLoadingMore,
                    loadMoreError = state.incomeLoadMoreError,
                    onRetry = { viewModel.sendEvent(PurchasingEvent.RefreshIncomeDetail) },
                    onLoadMore = { viewModel.sendEvent(PurchasingEvent.LoadMoreIncomeDetail) },
                )
            }
        }
        JoinUsToast(toast.value)
    }
}

@Composable
private fun PurchasingDashboard(state: PurchasingState, viewModel: PurchasingViewModel, modifier: Modifier) {
    val detail = state.detail
    Column(
        modifier.verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        // Money values are passed through as strings. Order counts are turned into text with a
        // template.
        TalentFormCard("累计佣金 ${detail.totalCommission}") {
            PurchasingFigures("今日收益" to detail.todayIncome, "昨日收益" to detail.yesterdayIncome)
            PurchasingFigures("本月订单" to "${detail.monthlyOrders}", "本月金额" to detail.monthlyAmount)
            PurchasingFigures("累计订单" to "${detail.totalOrders}", "累计金额" to detail.totalAmount)
        }
        TalentFormCard("保证金") {
            PurchasingFigures("已缴" to detail.depositPaidAmount, "应缴" to detail.guaranteeAmount)
            // depositProgressPercent is shown with a percent sign, for example "缴纳进度 40%".
            Text("缴纳进度 ${detail.depositProgressPercent}%", color = AppColors.textSecondary, style = AppTypography.body)
        }
        // Opening the detail sheet is left to the view model. This button only sends
        // OpenIncomeDetail.
        AppSubmitButton(text = "收入明细", onClick = { viewModel.sendEvent(PurchasingEvent.OpenIncomeDetail) })
        Spacer(Modifier.height(AppSpacing.large).navigationBarsPadding())
    }
}

@Composable
private fun PurchasingFigures(vararg figures: Pair<String, String>) {
    // Each pair is split into label and value. The figures share the row width equally, so two
    // figures get half each.
    Row(Modifier.fillMaxWidth()) { figures.forEach { (label, value) -> RecommenderFigure(label, value, Modifier.weight(1f)) } }
}
