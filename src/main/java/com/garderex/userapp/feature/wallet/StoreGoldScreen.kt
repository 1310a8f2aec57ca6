/*
 * Renders the 寄金 page as a Box stack: a scaffold holding the body and bottom bar, then overlays
 * for the notice popup, rules sheet, three agreement sheets and a centered toast. Data flows one
 * way. The view model's uiState is collected into state, every user action goes back through
 * viewModel.sendEvent, and one-shot effects arrive on viewModel.effect. The only local state is
 * the toast text, which an effect sets and a timer clears.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors
import kotlinx.coroutines.delay

/**
 * Private palette for this page, mostly aliases of AppColors theme entries plus a few fixed ARGB
 * values.
 */
private val TipRed = Color(0xFFE84C3D)
private val StoreGoldAccent = AppColors.actionGold
private val StoreGoldBorder = AppColors.border
private val StoreGoldAction = AppColors.textGold
private val StoreGoldUploadBg = AppColors.surfaceMuted
private val StoreGoldUploadBorder = AppColors.outline
private val StoreGoldIconBg = Color(0xFFFFF9E6)
private val StoreGoldUnchecked = Color(0xFFC8C8C8)

@Composable
fun StoreGoldScreen(
    viewModel: StoreGoldViewModel,
    onBack: () -> Unit = {},
    onMailOrders: (initialTab: Int) -> Unit = {},
    onStockRecords: () -> Unit = {},
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so the
    // screen shows the latest emitted state once it resumes.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    // remember keeps the toast only while this composable stays in composition; leaving
    // composition or a configuration change resets it to null.
    var toastMessage by remember { mutableStateOf<String?>(null) }
    // One-shot effects from the view model: toasts, clipboard copies and
    // navigation to the matching callback.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collector starts once and is not restarted by recomposition, so it
        // keeps calling the onMailOrders and onStockRecords captured in the first composition even
        // if the caller later passes new lambdas.
        viewModel.effect.collect { effect ->
            when (effect) {
                is StoreGoldEffect.ShowToast -> toastMessage = effect.message
                is StoreGoldEffect.CopyToClipboard -> clipboard.setText(AnnotatedString(effect.value))
                is StoreGoldEffect.NavigateToMail -> onMailOrders(effect.tabIndex)
                is StoreGoldEffect.NavigateToStockRecord -> onStockRecords()
            }
        }
    }
    // The toast hides itself after 1.8 seconds.
    LaunchedEffect(toastMessage) {
        // Because the effect is keyed on the message, setting a different message cancels the
        // pending delay and gives the new toast a full 1.8 seconds. Setting an equal string again
        // does not change the key, so that timer keeps running.
        if (toastMessage != null) {
            delay(1_800)
            toastMessage = null
        }
    }
    // Whether the soft keyboard is currently showing.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // Compose draws later children of a Box on top, so each overlay below covers the scaffold, and
    // the toast, placed last, covers any open sheet.
    Box(modifier = Modifier.fillMaxSize()) {
        // imePadding raises the whole scaffold, bottom bar included, above the keyboard.
        // hideBottomNavigation is true only while the keyboard is hidden.
        AppPageScaffold(
            title = "寄金",
            backTestTag = "store_gold",
            onBack = onBack,
            modifier = Modifier.imePadding().testTag("store_gold_screen"),
            containerColor = wPageBg,
            reserveTopBarSpace = true,
            topBarLayout = AppTopBarDefaults.standard44(),
            bottomBar = { imeContent(imeVisible, viewModel, state) },
            maxContentWidth = StoreGoldLayout.designWidth,
            systemBarsSpec = AppPageSystemBars(
                topBarBackground = Color.White,
                statusBarBackground = Color.White,
                topBarHeight = 44.dp,
                hideBottomNavigation = !imeVisible,
            ),
        ) { padding ->
            scaffoldContent(viewModel, state, padding)
        }
        // Notice popup
        if (state.showNoticePopup && state.noticeContent.isNotBlank()) {
            // The popup needs both the flag and non-blank content, so blank content suppresses it
            // even when showNoticePopup is true. remember(viewModel) keeps one lambda instance
            // across recompositions and rebuilds it only for a different viewModel.
            NoticePopup(text = state.noticeContent, onDismiss = remember(viewModel) { { viewModel.sendEvent(StoreGoldEvent.DismissNotice) } })
        }
        // 寄金规则 bottom sheet
        if (state.showRulesPopup) {
            // BoxWithConstraints exposes the screen size to the rules sheet.
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().testTag("store_gold_rules_sheet"),
            ) {
                // Passing this hands the BoxWithConstraintsScope to rulesSheetContent, giving it
                // the available maxWidth and maxHeight.
                rulesSheetContent(viewModel, state, this)
            }
        }
        // Each agreement flag is checked independently. If several are true at once, all of those
        // sheets are composed, and the later one draws over the earlier.
        if (state.showMailAgreement) {
            // Agreement sheets: 寄金 / 存金 / 反诈安全.
            val mailAgreementContent = state.mailAgreementContent
            AgreementSheet(
                title = "寄金协议",
                content = mailAgreementContent,
                onConfirm = remember(viewModel) { { viewModel.sendEvent(StoreGoldEvent.ConfirmMailAgreement) } },
                onDismiss = remember(viewModel) { { viewModel.sendEvent(StoreGoldEvent.DismissMailAgreement) } },
            )
        }
        if (state.showSaveGoldAgreement) {
            val saveGoldAgreementContent = state.saveGoldAgreementContent
            AgreementSheet(
                title = "存金协议",
                content = saveGoldAgreementContent,
                onConfirm = remember(viewModel) { { viewModel.sendEvent(StoreGoldEvent.ConfirmSaveGoldAgreement) } },
                onDismiss = remember(viewModel) { { viewModel.sendEvent(StoreGoldEvent.DismissSaveGoldAgreement) } },
            )
        }
        if (state.showAntiFraudAgreement) {
            val antiFraudAgreementContent = state.antiFraudAgreementContent
            AgreementSheet(
                title = "反诈安全协议",
                content = antiFraudAgreementContent,
                onConfirm = remember(viewModel) { { viewModel.sendEvent(StoreGoldEvent.ConfirmAntiFraudAgreement) } },
                onDismiss = remember(viewModel) { { viewModel.sendEvent(StoreGoldEvent.DismissAntiFraudAgreement) } },
            )
        }
        // Aligned in the outer Box rather than in the scaffold, so the toast ignores imePadding
        // and maxContentWidth.
        toastMessage?.let { message ->
            WalletToast(
                message = message,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}
