/*
 * Renders the recommender (推荐官) page from RecommenderViewModel: the commission figures, the
 * wallet with its withdraw action, the invite code with copy, the invite counts and the entries to
 * the invite, income and withdraw-record lists, the invite guide and the invitation poster. The
 * paged lists, the withdraw form and the guide and agreement texts open as bottom sheets over the
 * page; effects go through RecommenderEffectCollector into the clipboard and a toast.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.platform.WeChatShare
import com.garderex.userapp.core.share.AppShareContent
import com.garderex.userapp.core.ui.AppShareBottomSheet
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The dashboard and profile from uiState are copied into a RecommenderData that every card and the
 * poster read. Poster and share-sheet visibility, and the share consent, live in this composition
 * rather than the view model, so they reset when the screen leaves composition. Overlays are
 * stacked in one Box, and whatever is drawn later covers what came before.
 */
@Composable
fun RecommenderScreen(
    viewModel: RecommenderViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    // Empty text means no toast; RecommenderEffectCollector writes each message here.
    val toast = remember { mutableStateOf("") }
    // Installed once; the collector receives the clipboard and the toast holder so it can serve
    // both kinds of effect.
    LaunchedEffect(Unit) { viewModel.effect.collect(RecommenderEffectCollector(clipboard, toast)) }
    // A non-empty message is cleared after 1800 ms. A new message restarts the timer; the same
    // text again does not.
    LaunchedEffect(toast.value) {
        if (toast.value.isNotEmpty()) {
            delay(1800)
            toast.value = ""
        }
    }
    var posterVisible by remember { mutableStateOf(false) }
    var shareContent by remember { mutableStateOf<AppShareContent?>(null) }
    // This scope is used for the suspending WeChat share and is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val dashboard = state.dashboard
    val profile = state.profile
    // The share consent is kept per account, so it is read again once the profile is known.
    val storage = LocalSharedModule.current.keyValueStorage
    // Null until the profile loads. A new profile id builds a new store for that account.
    val consent = remember(profile?.id) { profile?.let { RecommenderShareConsentStore(storage, it.id) } }
    // Re-read whenever consent changes, and false while there is no store.
    var agreed by remember(consent) { mutableStateOf(consent?.isAccepted() == true) }
    // Rebuilt on every recomposition from the latest dashboard and profile. Progress counts total
    // SVIP invites against promoterUpgradeInviteCount, for example 3 of 10. Blank usage
    // instructions fall back to the default in a fresh RecommenderData.
    val data = RecommenderData(
        totalCommission = dashboard.totalCommission,
        todayIncome = dashboard.todayIncome,
        yesterdayIncome = dashboard.yesterdayIncome,
        minWithdraw = dashboard.minWithdrawAmount,
        walletBalance = dashboard.walletBalance,
        withdrawableBalance = dashboard.withdrawableBalance,
        joinedAt = dashboard.promoterTime,
        vipThisMonth = dashboard.vipThisMonth,
        vipTotal = dashboard.vipTotal,
        svipThisMonth = dashboard.svipCountThisMonth,
        svipTotal = dashboard.svipCountTotal,
        progressCurrent = dashboard.svipCountTotal,
        progressTarget = dashboard.promoterUpgradeInviteCount,
        inviteCode = dashboard.inviteCode,
        nickname = profile?.nickname.orEmpty(),
        avatarUrl = profile?.avatarUrl,
        usageInstructions = dashboard.usageInstructions.ifBlank { RecommenderData().usageInstructions },
    )
    // Switches the status bar styling while the dark poster is visible.
    RecommenderStatusBarEffect(darkBackground = posterVisible)

    // Draw order sets which layer is on top: the page, the first-load spinner, the list or
    // withdraw sheet, guide, poster, agreement, share sheet and finally the toast.
    Box(Modifier.fillMaxSize().background(JoinUsApplicationPageBg)) {
        Column(Modifier.fillMaxSize()) {
            AppTopBar("推荐官", "recommender", onBack = onBack)
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            ) {
                TalentFormCard("累计佣金(元)") {
                    Text(data.totalCommission, color = AppColors.textPrimary, style = AppTypography.keyData)
                    Row(Modifier.fillMaxWidth()) {
                        RecommenderFigure("今日收益", data.todayIncome, Modifier.weight(1f))
                        RecommenderFigure("昨日收益", data.yesterdayIncome, Modifier.weight(1f))
                    }
                }
                TalentFormCard("可提现余额(元)") {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(data.withdrawableBalance, Modifier.weight(1f), color = AppColors.textPrimary, style = AppTypography.inlineAmount)
                        // Opens the withdraw sheet through the view model's popup state.
                        RecommenderAction("提现") { viewModel.sendEvent(RecommenderEvent.OpenPopup(RecommendPopup.WITHDRAW)) }
                    }
                    Text("最低提现金额 ${data.minWithdraw} 元", color = AppColors.textHint, style = AppTypography.hint)
                }
                TalentFormCard("专属邀请码") {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(data.inviteCode, Modifier.weight(1f), color = AppColors.textGold, style = AppTypography.largeAmount)
                        // Only the event is sent here. The clipboard write happens when the
                        // collector receives the Copy effect.
                        RecommenderAction("复制") { viewModel.sendEvent(RecommenderEvent.CopyInviteCode(data.inviteCode)) }
                    }
                    Text(data.usageInstructions, color = AppColors.textSecondary, style = AppTypography.hint)
                }
                TalentFormCard(data.progressTitle) {
                    Text("${data.progressCurrent}/${data.progressTarget}", color = AppColors.textGold, style = AppTypography.body)
                    Row(Modifier.fillMaxWidth()) {
                        RecommenderFigure("本月VIP", "${data.vipThisMonth}", Modifier.weight(1f))
                        RecommenderFigure("累计VIP", "${data.vipTotal}", Modifier.weight(1f))
                        RecommenderFigure("本月SVIP", "${data.svipThisMonth}", Modifier.weight(1f))
                        RecommenderFigure("累计SVIP", "${data.svipTotal}", Modifier.weight(1f))
                    }
                }
                TalentFormCard("推荐官服务") {
                    RecommenderEntry("邀请明细") { viewModel.sendEvent(RecommenderEvent.OpenPopup(RecommendPopup.INVITE)) }
                    RecommenderEntry("收益明细") { viewModel.sendEvent(RecommenderEvent.OpenPopup(RecommendPopup.INCOME)) }
                    RecommenderEntry("提现记录") { viewModel.sendEvent(RecommenderEvent.OpenPopup(RecommendPopup.WITHDRAW_RECORDS)) }
                    RecommenderEntry("邀请攻略") { viewModel.sendEvent(RecommenderEvent.OpenGuide) }
                    // When recommenderShareContent returns null, shareContent stays null. The
                    // sheet therefore stays hidden and the toast reports that there is no invite
                    // code.
                    RecommenderEntry("分享给好友") {
                        shareContent = recommenderShareContent(data)
                        if (shareContent == null) toast.value = "暂无邀请码"
                    }
                }
                AppSubmitButton(text = "生成邀请海报", onClick = { posterVisible = true })
                Spacer(Modifier.height(AppSpacing.large).navigationBarsPadding())
            }
        }
        // The spinner shows only before the profile is known. Later reloads keep the page visible
        // without it.
        if (state.loading && profile == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.actionGold)
        }

        // The three list popups share one sheet, which picks its title and rows from state.popup.
        when (state.popup) {
            RecommendPopup.INVITE, RecommendPopup.INCOME, RecommendPopup.WITHDRAW_RECORDS ->
                RecommenderListSheet(state, viewModel)
            // The withdraw sheet sends the typed amount on each change and sends SubmitWithdraw on
            // confirm. The balance line repeats the figures from the wallet card.
            RecommendPopup.WITHDRAW -> JoinUsSheet("提现", onClose = { viewModel.sendEvent(RecommenderEvent.ClosePopup) }) {
                Text("可提现余额 ${data.withdrawableBalance} 元，最低提现 ${data.minWithdraw} 元", color = AppColors.textSecondary, style = AppTypography.body)
                TalentField(
                    label = "提现金额",
                    value = state.withdrawAmount,
                    hint = "请输入提现金额",
                    onChange = { viewModel.sendEvent(RecommenderEvent.WithdrawAmountChanged(it)) },
                )
                AppSubmitButton(text = "确认提现", onClick = { viewModel.sendEvent(RecommenderEvent.SubmitWithdraw) })
            }
            RecommendPopup.NONE -> Unit
        }
        // The guide sheet's retry sends OpenGuide again, the same event that opened it.
        if (state.guideVisible) {
            JoinUsTextSheet("邀请攻略", state.guideLoading, state.guideContent, state.guideError,
                onRetry = { viewModel.sendEvent(RecommenderEvent.OpenGuide) },
                onClose = { viewModel.sendEvent(RecommenderEvent.CloseGuide) })
        }
        // A change to the agreement updates the local flag and, once a profile exists, saves it
        // for that account. With no profile, consent is null and only the local flag changes.
        if (posterVisible) {
            RecommenderPosterPopup(
                data = data,
                agreed = agreed,
                onAgreementChange = { agreed = it; consent?.setAccepted(it) },
                onClose = { posterVisible = false },
                onAgreement = { viewModel.sendEvent(RecommenderEvent.OpenShareAgreement) },
            )
        }
        // Drawn after the poster, so the agreement opened from the poster appears on top of it.
        if (state.shareAgreementVisible) {
            JoinUsTextSheet("推荐分享服务协议", state.shareAgreementLoading, state.shareAgreementContent, state.shareAgreementError,
                onRetry = { viewModel.sendEvent(RecommenderEvent.OpenShareAgreement) },
                onClose = { viewModel.sendEvent(RecommenderEvent.CloseShareAgreement) })
        }
        // The sheet stays in composition and is shown while shareContent is set. Dismissing it
        // clears shareContent. Copying writes to the clipboard directly rather than through an
        // effect. A failed WeChat share reports through the toast.
        AppShareBottomSheet(
            visible = shareContent != null,
            content = shareContent,
            onCopyText = { clipboard.setText(AnnotatedString(it)); toast.value = "复制成功" },
            onWeChatShare = { share -> scope.launch { WeChatShare.shareWebpage(share).onFailure { toast.value = "分享失败" } } },
            onDismiss = { shareContent = null },
            onMessage = { toast.value = it },
        )
        // An empty message maps to null, which hides the toast.
        JoinUsToast(toast.value.takeIf { it.isNotEmpty() })
    }
}

/** The open list popup: its rows, a loader or error while empty, and a load-more line while more pages remain. */
@Composable
private fun BoxScope.RecommenderListSheet(state: RecommenderState, viewModel: RecommenderViewModel) {
    // Only called for the three list popups, so the else branches stand for WITHDRAW_RECORDS.
    val title = when (state.popup) {
        RecommendPopup.INVITE -> "邀请明细"
        RecommendPopup.INCOME -> "收益明细"
        else -> "提现记录"
    }
    val rows: List<Triple<String, String, String>> = when (state.popup) {
        RecommendPopup.INVITE -> state.invites.map { Triple(it.nickname, it.phone, "注册时间: ${it.registerTime}") }
        RecommendPopup.INCOME -> state.incomes.map { Triple(it.remark, it.amount, "${it.createTime}  余额 ${it.balance}") }
        else -> state.withdrawRecords.map {
            // Status 0 is pending, 1 is paid out, and any other value is rejected with its reason.
            // An empty reason gives "已驳回 ", which trim turns into "已驳回".
            val status = when (it.status) { 0 -> "审核中"; 1 -> "已到账"; else -> "已驳回 ${it.rejectReason}".trim() }
            Triple("提现 ${it.amount}", status, it.createTime)
        }
    }
    // Retry refreshes the open list from the start, while the footer asks for the next page.
    JoinUsSheet(title, onClose = { viewModel.sendEvent(RecommenderEvent.ClosePopup) }) {
        JoinUsPagedRows(
            rows = rows,
            loading = state.listLoading,
            error = state.listError,
            hasMore = state.listHasMore,
            loadingMore = state.listLoadingMore,
            loadMoreError = state.listLoadMoreError,
            onRetry = { viewModel.sendEvent(RecommenderEvent.RefreshPopup) },
            onLoadMore = { viewModel.sendEvent(RecommenderEvent.LoadMorePopup) },
        )
    }
}

/**
 * Rows of a paged popup list, each a title with a trailing value over a line of detail. An empty
 * list shows the loader, the error with a retry, or an empty note; a filled one ends with a
 * load-more line while the server reports more pages.
 */
@Composable
internal fun ColumnScope.JoinUsPagedRows(
    rows: List<Triple<String, String, String>>,
    loading: Boolean,
    error: String?,
    hasMore: Boolean,
    loadingMore: Boolean,
    loadMoreError: String?,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
) {
    // The empty-list checks come first, so once rows exist, loading and error are ignored and the
    // rows stay visible during a refresh.
    when {
        rows.isEmpty() && loading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = AppColors.actionGold)
        rows.isEmpty() && error != null -> Text(
            "$error，点击重试",
            Modifier.align(Alignment.CenterHorizontally).clickable(onClick = onRetry).padding(AppSpacing.medium),
            color = AppColors.textHint,
            style = AppTypography.body,
        )
        rows.isEmpty() -> Text("暂无记录", Modifier.align(Alignment.CenterHorizontally).padding(AppSpacing.medium), color = AppColors.textHint, style = AppTypography.body)
        else -> {
            rows.forEach { (title, value, detail) ->
                Column(Modifier.fillMaxWidth().padding(vertical = AppSpacing.small)) {
                    Row(Modifier.fillMaxWidth()) {
                        Text(title, Modifier.weight(1f), color = AppColors.textPrimary, style = AppTypography.body)
                        Text(value, color = AppColors.textSecondary, style = AppTypography.body)
                    }
                    Text(detail, color = AppColors.textHint, style = AppTypography.hint)
                }
            }
            when {
                // Footer priority: loading more, then a load-more failure with a retry, then a
                // plain load-more link. With none of them set, no footer is drawn.
                loadingMore -> Text("加载中…", Modifier.align(Alignment.CenterHorizontally), color = AppColors.textHint, style = AppTypography.hint)
                loadMoreError != null -> Text("加载失败，点击重试", Modifier.align(Alignment.CenterHorizontally).clickable(onClick = onLoadMore), color = AppColors.textHint, style = AppTypography.hint)
                hasMore -> Text("加载更多", Modifier.align(Alignment.CenterHorizontally).clickable(onClick = onLoadMore), color = AppColors.textHint, style = AppTypography.hint)
            }
        }
    }
}

/** A sheet of text loaded from an agreement: a loader, the error with a retry, or the text. */
@Composable
private fun BoxScope.JoinUsTextSheet(title: String, loading: Boolean, content: String, error: String?, onRetry: () -> Unit, onClose: () -> Unit) {
    // loading is checked before error, so a retry shows the loader even while an old error is
    // still set.
    JoinUsSheet(title, onClose = onClose) {
        when {
            loading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = AppColors.actionGold)
            error != null -> {
                Text(error, color = AppColors.textHint, style = AppTypography.body)
                AppSubmitButton(text = "重新加载", onClick = onRetry, secondary = true)
            }
            else -> Text(content, color = AppColors.textBody, style = AppTypography.body)
        }
    }
}

/** A bottom sheet over a dimmed page; its content scrolls under the title and close text. */
@Composable
internal fun BoxScope.JoinUsSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The dimming layer fills the parent Box, which is why these helpers need BoxScope. Tapping
    // anywhere outside the sheet closes it.
    Box(Modifier.matchParentSize().background(Color(0x99000000)).clickable(onClick = onClose))
    // The sheet is anchored to the bottom, capped at 560dp tall, and kept above the navigation
    // bar.
    Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 560.dp)
            .clip(AppShapes.bottomSheet).background(AppColors.surface).navigationBarsPadding()
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = AppColors.textPrimary, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold)
            Text("关闭", Modifier.clickable(onClick = onClose), color = AppColors.textSecondary, style = AppTypography.body)
        }
        // weight(1f, fill = false) lets short content keep its own height. Longer content takes
        // only the height left under the title row and scrolls.
        Column(Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()), content = content)
    }
}

/** The page's toast: shown near the bottom while [message] is not null. */
@Composable
internal fun BoxScope.JoinUsToast(message: String?) {
    // Nothing is drawn when message is null.
    message ?: return
    // Sits 76dp above the navigation bar inset, centred as a pill on a dark translucent
    // background.
    Text(
        text = message,
        color = Color.White,
        style = AppTypography.body,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .padding(bottom = 76.dp)
            .clip(AppShapes.pill)
            .background(Color(0xDD222222))
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
    )
}

@Composable
internal fun RecommenderFigure(label: String, value: String, modifier: Modifier = Modifier) {
    // The value is drawn above its label in a larger amount style.
    Column(modifier) {
        Text(value, color = AppColors.textPrimary, style = AppTypography.inlineAmount)
        Text(label, color = AppColors.textHint, style = AppTypography.hint)
    }
}

@Composable
private fun RecommenderAction(text: String, onClick: () -> Unit) {
    // A gold pill used for the withdraw and copy actions.
    Text(
        text,
        Modifier.clip(AppShapes.pill).background(AppColors.actionGold).clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.compact),
        color = AppColors.textPrimary,
        style = AppTypography.compactAction,
    )
}

@Composable
private fun RecommenderEntry(text: String, onClick: () -> Unit) {
    // The whole row is the tap target, with the label taking all width before the trailing arrow.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = AppSpacing.small)) {
        Text(text, Modifier.weight(1f), color = AppColors.textPrimary, style = AppTypography.body)
        Text(">", color = AppColors.textHint, style = AppTypography.body)
    }
}
