/*
 * Renders the 寄金 page as a Box stack: a scaffold holding the body and bottom bar, then overlays
 * for the notice popup, rules sheet, three agreement sheets and a centered toast. Data flows one
 * way. The view model's uiState is collected into state, every user action goes back through
 * viewModel.sendEvent, and one-shot effects arrive on viewModel.effect. The only local state is
 * the toast text, which an effect sets and a timer clears.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.shop_copy
import userapp.shared.generated.resources.shop_scan
import userapp.shared.generated.resources.shop_shou
import userapp.shared.generated.resources.store_gold_package
import userapp.shared.generated.resources.store_gold_scale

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
    val stateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val state by stateHolder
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
                is StoreGoldEffect.CopyAddress -> clipboard.setText(AnnotatedString(effect.text))
                is StoreGoldEffect.NavigateToMailOrders -> onMailOrders(effect.status ?: 0)
                StoreGoldEffect.NavigateToStockRecords -> onStockRecords()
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
            pagePath = "store_gold",
            onBack = onBack,
            modifier = Modifier.imePadding().testTag("store_gold_screen"),
            containerColor = wPageBg,
            topBarLayout = AppTopBarDefaults.standard44(),
            bottomBar = { storeGoldScreenFooter(imeVisible, viewModel, stateHolder) },
            maxContentWidth = StoreGoldLayout.DesignWidth,
            systemBars = AppPageSystemBars(
                statusBarColor = Color.White,
                navigationBarColor = Color.White,
                minStatusBarHeight = 44.dp,
                includeNavigationBar = !imeVisible,
            ),
        ) { padding ->
            storeGoldScreenBody(viewModel, stateHolder, padding)
        }
        // Notice popup
        if (state.showNoticePopup && state.noticeContent.isNotBlank()) {
            // The popup needs both the flag and non-blank content, so blank content suppresses it
            // even when showNoticePopup is true. remember(viewModel) keeps one lambda instance
            // across recompositions and rebuilds it only for a different viewModel.
            NoticePopup(content = state.noticeContent, onConfirm = remember(viewModel) { { viewModel.sendEvent(StoreGoldEvent.DismissNotice) } })
        }
        // 寄金规则 bottom sheet
        if (state.showRulesPopup) {
            // BoxWithConstraints exposes the screen size to the rules sheet.
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().testTag("store_gold_rules_sheet"),
            ) {
                // Passing this hands the BoxWithConstraintsScope to rulesSheetContent, giving it
                // the available maxWidth and maxHeight.
                rulesSheetContent(viewModel, stateHolder, this)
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

/*
 * Builds parts of a gold-deposit screen from a view model's state: a footer, a body with tabs and
 * the active tab's content, and a rules sheet. Each part reads state.value once into a snapshot
 * and branches on it: tab 0 gets the mail-deposit components and any other tab value gets the
 * non-logistics ones. Callbacks are wrapped in lambdas or function references held by
 * remember(model), so they keep the same identity across recompositions and are rebuilt only when
 * a different model is passed.
 */
/**
 * Reads the current value of the given state and changes nothing.
 */
private fun storeGoldScreenStateHolder2(state: MutableState<String>): String = state.value

/**
 * Footer actions all go through the view model, mostly as StoreGoldEvent instances passed to
 * sendEvent.
 */
@Composable
private fun storeGoldScreenFooter(
    enabled: Boolean,
    model: StoreGoldViewModel,
    state: State<StoreGoldState>,
) {
    val snapshot = state.value
    // No footer while the screen is still loading.
    if (snapshot.isLoading) return

    if (snapshot.tab == 0) {
        val agreementsAccepted = snapshot.storeGoldAgreementsAccepted(true)
        val submitting = snapshot.submitting
        val toggleAgreement = remember(model) { { model.sendEvent(StoreGoldEvent.ToggleMailAgreement) } }
        val showMailAgreement = remember(model) { { model.sendEvent(StoreGoldEvent.ShowMailAgreement) } }
        val showAntiFraudAgreement = remember(model) { { model.sendEvent(StoreGoldEvent.ShowAntiFraudAgreement(true)) } }
        val showRules = remember(model) { model::onMailOrders }
        val submitMail = remember(model) { { model.sendEvent(StoreGoldEvent.SubmitMail) } }

        // The argument order must match MailDepositFooter's positional parameters, because no
        // names are given.
        MailDepositFooter(enabled, agreementsAccepted, submitting, toggleAgreement, showMailAgreement, showAntiFraudAgreement, showRules, submitMail)
    } else {
        // Any tab value other than 0 lands here, so a new tab needs its own branch before this
        // else.
        val sendEvent = remember(model) { model::sendEvent }
        NonLogisticsFooter(snapshot, enabled, sendEvent)
    }
}

/**
 * The body background and content padding apply to the whole column, tabs included.
 */
@Composable
private fun storeGoldScreenBody(
    model: StoreGoldViewModel,
    state: State<StoreGoldState>,
    contentPadding: PaddingValues,
) {
    val snapshot = state.value

    Column(
        modifier = Modifier.fillMaxSize().background(color = WPageBg).padding(paddingValues = contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    )
    {
        val selectedTab = snapshot.tab
        val selectTab = remember(model) { { tab: Int -> model.sendEvent(StoreGoldEvent.TabChanged(tab)) } }
        // The tabs render before the loading check, so the user can still switch tabs while the
        // spinner shows.
        StoreGoldTabs(selectedTab, selectTab)
        if (snapshot.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = WGold)
            }
        } else if (snapshot.tab == 0) {
            val openMailAgreement = remember(model) { model::onCopyAddress }
            val sendEvent = remember(model) { model::sendEvent }
            MailDepositForm(snapshot, openMailAgreement, sendEvent)
        } else {
            val sendEvent = remember(model) { model::sendEvent }
            NonLogisticsContent(snapshot, sendEvent)
        }
    }
}

/**
 * Takes its height limit from the enclosing BoxWithConstraints scope rather than from the state.
 */
@Composable
private fun rulesSheetContent(model: StoreGoldViewModel, state: State<StoreGoldState>, boxScope: BoxWithConstraintsScope) {
    val rulesContent = state.value.rulesContent
    // The rules sheet takes up to three fifths of the available height.
    val sheetMaxHeight = boxScope.maxHeight * 3f / 5f
    val confirmRules = remember(model) { { model.sendEvent(StoreGoldEvent.ConfirmRules) } }
    val dismissRules = remember(model) { { model.sendEvent(StoreGoldEvent.DismissRules) } }
    // For example, a maxHeight of 600.dp caps the sheet at 360.dp.
    AgreementSheet(
        title = "存金规则",
        content = rulesContent,
        sheetHeight = sheetMaxHeight,
        onConfirm = confirmRules,
        onDismiss = dismissRules,
    )
}

/*
 * Builds the wallet's store-gold screen pieces: a two-tab header for choosing the deposit mode and
 * the scrollable form shown for mail deposit. The tabs hold no selection of their own; the caller
 * passes `selectedTab` in and receives taps through `onTabSelected`, so the highlight moves only
 * when the caller supplies the new index. The mail form passes one shared `StoreGoldState` to its
 * three cards and routes their input back through callbacks.
 */
/**
 * Draws one tab per title and highlights the one whose index equals `selectedTab`. For example,
 * with `selectedTab` = 1 the second tab is bold with `wTextDark` text and an accent bar, while the
 * first uses `wTextHint` and a transparent bar. A value outside 0..1 highlights neither tab.
 */
@Composable
private fun StoreGoldTabs(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.TabBarHeight)
            .background(AppColors.surface)
            .padding(vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Tab index 0 is mail deposit, index 1 is no-logistics deposit.
        listOf("邮寄存金", "无物流存金").forEachIndexed { index, title ->
            val selected = selectedTab == index
            // The `weight(1f)` on each tab splits the row width into equal halves.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = StoreGoldLayout.TabItemHeight)
                    .testTag(
                        if (index == 0) {
                            "store_gold_mail_tab"
                        } else {
                            "store_gold_no_logistics_tab"
                        },
                    )
                    .noRippleClickable {
                        // This only reports the tapped index. The caller must update
                        // `selectedTab`, or the highlight stays where it was.
                        onTabSelected(index)
                    }
                    .padding(vertical = StoreGoldLayout.TabItemVerticalPadding),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    color = if (selected) wTextDark else wTextHint,
                    style = AppTypography.sectionTitle,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                )
                Box(
                    modifier = Modifier
                        .width(32.dp)
                        .height(3.dp)
                        .clip(AppShapes.tag)
                        .background(
                            if (selected) {
                                StoreGoldAccent
                            } else {
                                // The bar is still drawn, only transparent, so unselected tabs
                                // keep the same 3dp height and the titles stay aligned.
                                Color.Transparent
                            },
                        ),
                )
            }
        }
    }
}

/**
 * Stacks the receiver, express and metals cards in one column that scrolls vertically, so a long
 * form still fits the screen.
 */
@Composable
private fun MailDepositForm(
    state: StoreGoldState,
    onCopyAddress: () -> Unit,
    onEvent: (StoreGoldEvent) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical)
            .testTag("store_gold_content"),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the receiver card gets the copy-address callback. The other two cards send their
        // input through `onEvent`.
        ReceiverCard(state = state, onCopyAddress = onCopyAddress)
        ExpressCard(state = state, onEvent = onEvent)
        MetalsCard(state = state, onEvent = onEvent)
    }
}

/*
 * Draws the receiver card for the store gold wallet screen. It takes its text from a
 * StoreGoldState and hands copy taps back to the caller through a callback. It holds no state of
 * its own.
 */
// Receiver's name, phone and address row with a copy action.
@Composable
private fun ReceiverCard(
    state: StoreGoldState,
    onCopyAddress: () -> Unit,
) {
    // Modifier order matters here. The shadow has clip off and comes before clip, so it can draw
    // outside the rounded card. The clip comes before the background, so the fill takes the card
    // shape. The padding comes after the background, so the fill also covers the padded edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.ReceiverCardHeight)
            .shadow(
                elevation = AppElevation.raised,
                shape = AppShapes.card,
                clip = false,
                ambientColor = Color(0x08000000),
                spotColor = Color(0x08000000),
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.medium)
            .testTag("store_gold_receiver_card"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        // The icon has no content description, so accessibility services skip it as decoration.
        Image(
            painter = painterResource(Res.drawable.shop_shou),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
        )
        // Weight 1f gives this text column all the width left after the 36dp icon and the 32dp
        // copy column, so long text shrinks here rather than pushing the copy action off the card.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // ifBlank also catches names that are only whitespace, showing the placeholder
                // label instead of an empty gap.
                Text(
                    state.mailerName.ifBlank { "收件人" },
                    color = wTextDark,
                    style = AppTypography.body,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                // The phone has no fallback, so an empty phone leaves only spacing after the name.
                Text(
                    state.mailerPhone,
                    color = wTextDark,
                    style = AppTypography.body,
                    maxLines = 1,
                )
            }
            // The address may wrap to two lines and then ends with an ellipsis. A blank address
            // shows a placeholder.
            Text(
                state.mailingAddress.ifBlank { "暂无地址" },
                color = wTextGray,
                style = AppTypography.hint,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The whole column is the tap target for the copy action, with a minimum height of 33dp.
        // Tapping it only calls onCopyAddress; the caller does the copying.
        Column(
            modifier = Modifier
                .width(32.dp)
                .heightIn(min = 33.dp)
                .noRippleClickable(onCopyAddress),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
        ) {
            Image(
                painter = painterResource(Res.drawable.shop_copy),
                contentDescription = "复制地址",
                modifier = Modifier.size(18.dp),
            )
            // softWrap false keeps the label on one line inside the narrow 32dp column.
            Text(
                "复制",
                color = StoreGoldAction,
                style = AppTypography.assistLabel,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

/*
 * Renders the express-delivery card of the store gold screen from a StoreGoldState snapshot and
 * reports every user action as a StoreGoldEvent through onEvent, so the card holds no business
 * state of its own. The only local state is the text field's focus flag and a bring-into-view
 * requester. Together with the keyboard inset, they scroll the input row above the soft keyboard.
 * Typed text, scan progress, picked images and upload progress all come back in through state
 * after the event handler updates it.
 */
// The express-delivery card of the store gold screen: the tracking number field with its
// scan button, and the upload area for delivery photos.
@Composable
private fun ExpressCard(
    state: StoreGoldState,
    onEvent: (StoreGoldEvent) -> Unit,
) {
    // Remembered so the same requester survives recomposition. It is attached to the whole input
    // Row below, so the label and scan button scroll into view along with the text.
    val viewportBringIntoViewRequester = remember { BringIntoViewRequester() }
    // Written by onFocusChanged on the text field and used as a LaunchedEffect key, so a focus
    // change restarts the effect.
    val expressFocused = remember { mutableStateOf(false) }
    // Keyboard height in pixels, read during composition, so the card recomposes as the inset
    // changes. It is 0 while the keyboard is hidden.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Keep the focused tracking number field visible above the keyboard.
    LaunchedEffect(expressFocused.value, imeBottom) {
        if (expressFocused.value && imeBottom > 0) {
            viewportBringIntoViewRequester.bringIntoView()
        }
    }
    // Modifier order matters here. The shadow comes before clip so it draws outside the card
    // shape. The background follows clip so it takes the card's rounded shape. Padding comes last
    // so the background also covers the padded area. heightIn sets only a minimum, so the card can
    // grow with the uploaded images.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.ExpressCardHeight)
            .shadow(AppElevation.raised, AppShapes.card, ambientColor = Color(0x08000000), spotColor = Color(0x08000000))
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium)
            .testTag("store_gold_express_card"),
    ) {
        SectionHeader(Res.drawable.store_gold_package, "快递信息")
        Spacer(modifier = Modifier.height(AppSpacing.small))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = StoreGoldLayout.FieldHeight)
                .clip(AppShapes.tag)
                .background(AppColors.surface)
                .border(AppBorders.standard, StoreGoldBorder, AppShapes.tag)
                .bringIntoViewRequester(viewportBringIntoViewRequester)
                .padding(horizontal = AppSpacing.medium)
                .testTag("store_gold_express_input"),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("快递单号", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            // The hint Text and the text field share this Box with end alignment, so the hint sits
            // where typed text would start. The hint is drawn only while state.expressNo is empty.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                if (state.expressNo.isEmpty()) {
                    Text("请输入快递单号", color = wTextHint, maxLines = 1, style = AppTypography.body)
                }
                // The field's value always comes from state. Typing only emits ExpressNoChanged,
                // so the text on screen changes once the handler writes the new value back into
                // state.expressNo.
                BasicTextField(
                    value = state.expressNo,
                    onValueChange = { onEvent(StoreGoldEvent.ExpressNoChanged(it)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { expressFocused.value = it.isFocused },
                    textStyle = AppTypography.body.copy(
                        color = wTextDark,
                        textAlign = TextAlign.End,
                        lineHeight = AppTypography.proportionalLineHeight,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(StoreGoldAccent),
                )
            }
            // Square tap target sized to the minimum button height. It passes enabled = false
            // while scanningExpressNo is true, so it does not emit ScanExpressNo during a scan.
            Box(
                modifier = Modifier
                    .size(AppSizes.buttonMinHeight)
                    .clip(AppShapes.tag)
                    .clickableWhen(enabled = !state.scanningExpressNo) { onEvent(StoreGoldEvent.ScanExpressNo) }
                    .testTag("store_gold_express_scan"),
                contentAlignment = Alignment.Center,
            ) {
                // While a scan is in progress, a small accent-coloured spinner takes the place of
                // the scan icon.
                if (state.scanningExpressNo) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppSizes.progressSmall),
                        color = StoreGoldAccent,
                        strokeWidth = AppBorders.progress,
                    )
                } else {
                    Image(
                        painter = painterResource(Res.drawable.shop_scan),
                        contentDescription = "扫描快递单号",
                        modifier = Modifier.size(AppSizes.iconMedium),
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(AppSpacing.small))
        Text("快递图片", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
        Spacer(modifier = Modifier.height(AppSpacing.small))
        // The upload area gets the current mail images and the uploading flag from state. A tap
        // emits PickMailImage, and onRemove wraps whatever value the area passes back in
        // RemoveMailImage.
        DepositImageUploadArea(
            images = state.mailImages,
            uploadHint = "点击上传快递单据照片",
            imageDescription = "快递图片",
            testTag = "store_gold_mail_upload",
            uploading = state.uploading,
            onAdd = { onEvent(StoreGoldEvent.PickMailImage) },
            onRemove = { onEvent(StoreGoldEvent.RemoveMailImage(it)) },
        )
    }
}

/*
 * Renders the precious-metals section of the store-gold form as a private composable. It reads
 * every value from a StoreGoldState and reports every user action as a StoreGoldEvent through
 * onEvent, so the card keeps no state of its own. A header row holds a section title and a rules
 * button, with a tip next to the button when the state says the rules must be read. Below it are
 * four weight rows in a fixed order (au, kau, pt, ag) and a closing footnote.
 */
/**
 * Each weight row shows the matching weight from state and wraps its edits in the matching change
 * event. What is on screen therefore follows whatever the event handler writes back into the
 * state.
 */
@Composable
private fun MetalsCard(
    state: StoreGoldState,
    onEvent: (StoreGoldEvent) -> Unit,
) {
    // Modifier order matters here. The shadow comes before the clip and has clip = false, so it
    // draws outside the rounded card. The background comes after the clip so it takes the card
    // shape, and the padding comes last so the content sits inside the coloured area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.MetalsCardHeight)
            .shadow(
                AppElevation.raised,
                AppShapes.card,
                clip = false,
                ambientColor = Color(0x08000000),
                spotColor = Color(0x08000000),
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium)
            .testTag("store_gold_metals_card"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween pushes the section title to the left edge and the tip-plus-button group to
        // the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 28.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionHeader(Res.drawable.store_gold_scale, "贵金属明细")
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The update notice shows only while rulesReadRequired is true; it is limited to
                // one line so it cannot push the button out of the row.
                if (state.rulesReadRequired) {
                    Text(
                        text = "存金规则已更新",
                        color = TipRed,
                        maxLines = 1,
                        style = AppTypography.assistLabel,
                    )
                }
                // The click handler comes before the padding, so the whole padded pill responds to
                // taps, not just the text. The test tag lets UI tests find the button that sends
                // ShowRules.
                Box(
                    modifier = Modifier
                        .heightIn(min = 26.dp)
                        .clip(AppShapes.largeCard)
                        .background(StoreGoldIconBg)
                        .border(AppBorders.standard, StoreGoldAccent, AppShapes.largeCard)
                        .noRippleClickable { onEvent(StoreGoldEvent.ShowRules) }
                        .padding(horizontal = AppSpacing.medium)
                        .testTag("store_gold_rules_button"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "存金规则", color = StoreGoldAction, fontWeight = FontWeight.Bold, style = AppTypography.hint)
                }
            }
        }

        Spacer(Modifier.height(AppSpacing.small))

        // The second argument is the value shown and the fourth is a short metal key. Any change
        // is wrapped in that metal's own event, so the four rows never write to each other's
        // fields.
        WeightRow(
            "黄金金重",
            state.auWeight,
            "请输入黄金金重",
            "au",
            { onEvent(StoreGoldEvent.AuWeightChanged(it)) },
        )
        Spacer(Modifier.height(AppSpacing.small))
        WeightRow(
            "K金金重",
            state.kauWeight,
            "请输入K金金重",
            "kau",
            { onEvent(StoreGoldEvent.KauWeightChanged(it)) },
        )
        Spacer(Modifier.height(AppSpacing.small))
        WeightRow(
            "铂金金重",
            state.ptWeight,
            "请输入铂金金重",
            "pt",
            { onEvent(StoreGoldEvent.PtWeightChanged(it)) },
        )
        Spacer(Modifier.height(AppSpacing.small))
        WeightRow(
            "白银金重",
            state.agWeight,
            "请输入白银金重",
            "ag",
            { onEvent(StoreGoldEvent.AgWeightChanged(it)) },
        )
        Spacer(Modifier.height(AppSpacing.small))
        // The footnote tells the user that rows for products they do not have may be left empty.
        Text(
            text = "* 若无相关产品，可不用填写",
            color = TipRed,
            style = AppTypography.hint,
        )
    }
}

/*
 * Private building blocks for a gold deposit screen: a section header with an icon beside a bold
 * title, and a bottom footer with an agreement checkbox row above two action buttons. The footer
 * holds no state of its own. The caller supplies the agreement and submitting flags and receives
 * every tap through callbacks. The footer also changes its height and padding depending on whether
 * the soft keyboard is showing.
 */
/**
 * The 28dp minimum row height matches the 28dp icon, so a short title never makes the row shorter
 * than its icon. The icon has a null content description, so accessibility services treat it as
 * decorative.
 */
@Composable
private fun SectionHeader(iconRes: DrawableResource, title: String) {
    Row(
        modifier = Modifier.heightIn(min = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        Image(painterResource(iconRes), null, Modifier.size(28.dp))
        Text(title, color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
    }
}

/**
 * Nothing here blocks submission when agreed is false, so the caller must enforce that.
 */
@Composable
private fun MailDepositFooter(
    keyboardVisible: Boolean,
    agreed: Boolean,
    submitting: Boolean,
    onToggleAgreement: () -> Unit,
    onShowAgreement: () -> Unit,
    onShowAntiFraudAgreement: () -> Unit,
    onMailOrders: () -> Unit,
    onSubmit: () -> Unit,
) {
    // With the keyboard showing, the minimum height drops from StoreGoldLayout.FooterHeight to 0
    // and the bottom padding shrinks from large to small, so the footer takes less room above the
    // keyboard.
    Column(
        Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .heightIn(min = if (keyboardVisible) 0.dp else StoreGoldLayout.FooterHeight)
            // Top divider line along the footer's upper edge
            .drawBehind {
                // drawBehind comes before padding in the chain, so the line spans the full footer
                // width, not the padded width. A 1dp stroke becomes 3px at density 3.
                drawLine(color = StoreGoldBorder, start = Offset.Zero, end = Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
            }
            .padding(
                start = AppSpacing.small,
                top = AppSpacing.small,
                end = AppSpacing.small,
                bottom = if (keyboardVisible) AppSpacing.small else AppSpacing.large,
            )
            .testTag("store_gold_footer"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The medium horizontal padding indents this row further than the footer's own small
        // padding.
        AgreementCheckRow(
            agreed = agreed,
            businessLabel = "《寄金协议》",
            onToggle = onToggleAgreement,
            onShowBusiness = onShowAgreement,
            onShowAntiFraud = onShowAntiFraudAgreement,
            modifier = Modifier
                .heightIn(min = 18.dp)
                .padding(horizontal = AppSpacing.medium),
        )
        Spacer(Modifier.height(AppSpacing.medium))
        // While submitting, the primary button shows its loading state, and the test tags let UI
        // tests find each button.
        AppSubmitActions(
            primary = AppSubmitAction("点击提交", onSubmit, loading = submitting, modifier = Modifier.testTag("store_gold_submit")),
            secondary = AppSubmitAction("邮寄订单", onMailOrders, modifier = Modifier.testTag("store_gold_mail_orders")),
        )
    }
}

/*
 * Renders the input parts of the store-gold deposit form: a logistics card with a searchable
 * courier picker and a tracking-number field, and a non-logistics layout with weight, order number
 * and photo upload. Both composables hold no state of their own; every value comes in as a
 * parameter or from StoreGoldState, and every keystroke, focus change, pick or removal goes out as
 * a StoreGoldEvent through onEvent. The new values only show up when the caller recomposes with
 * updated state. The fixed testTag strings are the hooks UI tests use to find each field, so
 * renaming them breaks those tests.
 */
// ---------------------------------------------------------------------------
// 非物流存金内容（固定字段 testTags 对齐）
// ---------------------------------------------------------------------------

@Composable
private fun NonLogisticsContent(
    state: StoreGoldState,
    onEvent: (StoreGoldEvent) -> Unit,
) {
    // The padding comes after verticalScroll, so it sits inside the scrolling area and scrolls
    // away with the content instead of staying fixed. spacedBy puts the same gap between the two
    // input rows and the upload card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                start = AppSpacing.pageHorizontal,
                top = AppSpacing.pageVertical,
                end = AppSpacing.pageHorizontal,
                bottom = AppSpacing.large,
            )
            .testTag("store_gold_content"),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
    ) {
        // 存金克数
        NonLogisticsInputRow(
            label = "存金克数",
            value = state.nonLogisticsWeight,
            placeholder = "请输入重量(g)",
            keyboardType = KeyboardType.Decimal,
            testTag = "store_gold_no_logistics_weight",
            onChange = { onEvent(StoreGoldEvent.NonLogisticsWeightChanged(it)) },
        )

        // 淘宝订单号
        NonLogisticsInputRow(
            label = "淘宝订单号",
            value = state.taobaoOrderNo,
            placeholder = "请输入淘宝订单号",
            keyboardType = KeyboardType.Text,
            testTag = "store_gold_no_logistics_order",
            onChange = { onEvent(StoreGoldEvent.TaobaoOrderNoChanged(it)) },
        )

        // 实物图片上传
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = StoreGoldLayout.NonLogisticsUploadCardHeight)
                .clip(AppShapes.card)
                .background(AppColors.surface)
                .border(AppBorders.standard, StoreGoldUploadBg, AppShapes.card)
                .padding(AppSpacing.large)
                .testTag("store_gold_no_logistics_upload_card"),
            verticalArrangement = Arrangement.Top,
        ) {
            // The section title is drawn separately from the upload area's own label, so both
            // texts appear.
            Text(
                text = "实物图片",
                style = AppTypography.body,
                color = wTextDark,
                fontWeight = FontWeight.Medium,
            )
            Spacer(modifier = Modifier.height(AppSpacing.small))
            // The uploading flag comes straight from state, and picks and removals only raise
            // events. The image list changes only after the caller updates nonLogisticsImages.
            DepositImageUploadArea(
                images = state.nonLogisticsImages,
                uploadHint = "点击上传实物图片",
                imageDescription = "实物图片",
                testTag = "store_gold_no_logistics_upload",
                uploading = state.uploading,
                onAdd = { onEvent(StoreGoldEvent.PickNonLogisticsImage) },
                onRemove = { onEvent(StoreGoldEvent.RemoveNonLogisticsImage(it)) },
            )
        }
    }
}

/*
 * Builds the footer for the store-gold screen's non-logistics path, with an agreement row and a
 * submit button. Both read StoreGoldState and report user actions as StoreGoldEvent values through
 * onEvent. The footer keeps no state of its own, so it only changes when the owner sends back a
 * new state.
 */
// Footer shown when no logistics are needed: the agreement check row
// and the submit button.
@Composable
private fun NonLogisticsFooter(
    state: StoreGoldState,
    keyboardVisible: Boolean,
    onEvent: (StoreGoldEvent) -> Unit,
) {
    // With the keyboard showing, the minimum height drops to zero and the bottom padding shrinks
    // from section to small spacing, so the footer takes less room; otherwise it stays at least
    // NonLogisticsFooterHeight tall.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .heightIn(min = if (keyboardVisible) 0.dp else StoreGoldLayout.NonLogisticsFooterHeight)
            .padding(
                start = AppSpacing.medium,
                top = AppSpacing.medium,
                end = AppSpacing.medium,
                bottom = if (keyboardVisible) AppSpacing.small else AppSpacing.section,
            )
            .testTag("store_gold_footer"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Passes false, the same flag given to ShowAntiFraudAgreement below.
        val agreementsAccepted = state.storeGoldAgreementsAccepted(false)
        // The checkbox does not flip locally: a tap sends ToggleNonLogisticsAgreement, and the row
        // shows whatever agreementsAccepted the next state yields.
        AgreementCheckRow(
            agreed = agreementsAccepted,
            businessLabel = "《存金协议》",
            onToggle = { onEvent(StoreGoldEvent.ToggleNonLogisticsAgreement) },
            onShowBusiness = { onEvent(StoreGoldEvent.ShowSaveGoldAgreement) },
            onShowAntiFraud = { onEvent(StoreGoldEvent.ShowAntiFraudAgreement(false)) },
            modifier = Modifier
                .heightIn(min = 18.dp)
                .padding(horizontal = AppSpacing.medium),
        )
        Spacer(Modifier.height(AppSpacing.medium))
        // Loading follows state.submitting, and the click handler sends SubmitNonLogistics without
        // checking agreementsAccepted itself.
        AppSubmitButton(
            text = "点击提交",
            onClick = { onEvent(StoreGoldEvent.SubmitNonLogistics) },
            modifier = Modifier.testTag("store_gold_submit"),
            loading = state.submitting,
        )
    }
}

/*
 * Builds a private Compose input row for the store-gold wallet screen: a one-line label on the
 * left and a right-aligned single-line text field on the right. When the field has focus and the
 * software keyboard is showing, the row scrolls itself into view. The field is fully controlled:
 * the caller supplies the text and gets every edit back through onChange. The only state held here
 * is whether the field has focus.
 */
/**
 * Nothing is stored for the text itself, so the caller must feed each onChange value back in as
 * value or typing will appear to do nothing.
 */
@Composable
private fun NonLogisticsInputRow(
    label: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    testTag: String,
    onChange: (String) -> Unit,
) {
    // Remembered so one requester survives recomposition, and attached to the whole Row so the
    // full padded row is revealed, not just the text.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    var isFocused by remember { mutableStateOf(false) }
    // Reported in pixels and read again on each recomposition; it is 0 while the keyboard is
    // hidden and changes as the keyboard slides in.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Keep the focused field visible once the keyboard is shown
    LaunchedEffect(isFocused, imeBottom) {
        // Both keys relaunch the effect, cancelling the previous run. Focus alone is not enough,
        // because before the keyboard appears there is nothing covering the field, so the scroll
        // waits until imeBottom is above 0.
        if (isFocused && imeBottom > 0) {
            bringIntoViewRequester.bringIntoView()
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.FieldHeight)
            .clip(AppShapes.input)
            .background(AppColors.surface)
            .border(AppBorders.standard, StoreGoldUploadBg, AppShapes.input)
            .bringIntoViewRequester(bringIntoViewRequester)
            .padding(horizontal = AppSpacing.large)
            .testTag(testTag),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = AppTypography.body,
            color = WTextDark,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        // The weight lets this Box take the width the label leaves over, so the label keeps its
        // natural width.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(start = AppSpacing.small),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The hint is drawn beneath the text field inside the same Box and appears only while
            // value is empty; for example, typing "5" hides it.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    style = AppTypography.body,
                    color = WTextHint,
                    maxLines = 1,
                )
            }
            // keyboardType only chooses which soft keyboard is shown and does not filter input, so
            // any text still reaches onChange unchanged.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { isFocused = it.isFocused },
                textStyle = AppTypography.body.copy(color = WTextDark, textAlign = TextAlign.End),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                singleLine = true,
                cursorBrush = SolidColor(StoreGoldAccent),
            )
        }
    }
}

/*
 * Shows a modal notice that blocks the screen until the user acknowledges it. The caller passes
 * the notice text in and gets a callback out, and the popup keeps no visibility state of its own.
 * Blank text renders as a loading line, and any other text is rendered as HTML. The popup only
 * disappears when the caller stops composing it, typically from inside onConfirm.
 */
// Full-screen dimmed backdrop holding a card with a title, the scrollable notice
// body or a loading line, and a confirm button that calls the given handler.
@Composable
private fun NoticePopup(
    content: String,
    onConfirm: () -> Unit,
) {
    // In the ARGB literal, the alpha byte 0x99 is 153 of 255, about 60% black, so the screen
    // behind stays faintly visible around the centered card.
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)).noRippleClickable {}, contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(290.dp).clip(AppShapes.largeCard).background(wCardBg).padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("温馨提示", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.pageTitle)
            Spacer(Modifier.height(AppSpacing.medium))
            // The fixed 200dp height plus verticalScroll keeps a long notice scrolling inside the
            // card instead of stretching the card past the screen.
            Column(
                modifier = Modifier.height(200.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // isBlank treats empty or whitespace-only text as not yet loaded, so notice text
                // that really is blank keeps showing the loading line.
                if (content.isBlank()) {
                    Text(
                        "加载中...",
                        color = wTextGray,
                        lineHeight = AppTypography.body.lineHeight,
                        style = AppTypography.body,
                    )
                } else {
                    // Non-blank text is handed to HtmlContent as HTML, using the same gray as the
                    // loading line.
                    HtmlContent(html = content, color = wTextGray)
                }
            }
            Spacer(Modifier.height(AppSpacing.large))
            // heightIn sets a 40dp floor that larger button text can grow past, and clip comes
            // before background so the gold fill follows the card shape.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .clip(AppShapes.card)
                    .background(wGold)
                    .noRippleClickable(onConfirm),
                contentAlignment = Alignment.Center,
            ) {
                Text("我已知悉", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.button)
            }
        }
    }
}

/*
 * Draws one labelled weight-entry row for the gold screen: a bold label, a right-aligned decimal
 * text field whose placeholder shows only while it is empty, and a trailing gram unit. The row
 * keeps no text state of its own. The caller supplies value and gets every edit through onChange.
 * Focus is tracked locally and paired with the IME inset, so the row scrolls itself into view once
 * the keyboard opens.
 */
/** 克重输入行 */
@Composable
private fun WeightRow(
    label: String,
    value: String,
    placeholder: String,
    testTagSuffix: String,
    onChange: (String) -> Unit,
) {
    // 重量输入行获焦时主动 bringIntoView，把输入行滚到可视区
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // The focus flag is held in remembered state so the LaunchedEffect below restarts whenever
    // focus changes.
    val isFocused = remember { mutableStateOf(false) }
    // 监听 IME 高度：键盘弹出且字段已获焦时再次 bringIntoView
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // The effect is keyed on both focus and the IME bottom inset. It reruns when the inset goes
    // from 0 to a positive pixel height after focus arrives, so the scroll happens once the
    // keyboard has taken its space, not only at the moment of focus.
    LaunchedEffect(isFocused.value, imeBottom) {
        // An inset of 0 means no keyboard is showing, so nothing is requested; losing focus also
        // skips the call.
        if (isFocused.value && imeBottom > 0) {
            bringIntoViewRequester.bringIntoView()
        }
    }

    // Modifier order matters here. Clip comes before background so the fill follows the tag shape.
    // The requester sits before the padding, so the area brought into view is the whole row
    // including its horizontal padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.FieldHeight)
            .clip(AppShapes.tag)
            .background(wCardBg)
            .border(AppBorders.standard, StoreGoldBorder, AppShapes.tag)
            // 挂载 requester，获焦时把整个输入行滚到可视区
            .bringIntoViewRequester(bringIntoViewRequester)
            .padding(horizontal = AppSpacing.medium)
            .testTag("store_gold_weight_$testTagSuffix"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = wTextDark,
            style = AppTypography.sectionTitle,
            fontWeight = FontWeight.Bold,
        )
        // Weight 1 gives the field all the space between the label and the unit text, so long
        // input pushes neither of them off the row.
        Box(
            modifier = Modifier.weight(1f).padding(start = AppSpacing.small),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The placeholder is drawn under the field in the same Box, end-aligned like the field
            // text, and disappears as soon as value holds any character.
            if (value.isEmpty()) {
                Text(text = placeholder, color = wTextHint, style = AppTypography.body, maxLines = 1)
            }
            // The decimal keyboard only hints at the input type; whatever text arrives is handed
            // unchanged to onChange.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { isFocused.value = it.isFocused },
                textStyle = AppTypography.body.copy(
                    color = wTextDark,
                    textAlign = TextAlign.End,
                    lineHeight = AppTypography.proportionalLineHeight,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                cursorBrush = SolidColor(StoreGoldAccent),
            )
        }
        // A fixed small gap keeps the unit from touching the right-aligned digits.
        Spacer(modifier = Modifier.width(AppSpacing.small))
        Text(text = "克", color = wTextDark, style = AppTypography.body)
    }
}

/*
 * Renders a fixed-height upload box for deposit images, drawn with a dashed rounded border. The
 * caller owns all the state: it passes the image URIs and an uploading flag, and gets back taps
 * through onAdd and onRemove(index); nothing here changes the list itself. With no images, the
 * whole box is the tap target. Once images exist, adding moves to a trailing tile that stays
 * available while fewer than three images are shown. While uploading, every add path is disabled
 * and shows a spinner instead.
 */
// Deposit image upload area: a dashed box that either shows a spinner, a hint,
// or a row of the chosen images with remove buttons.
@Composable
private fun DepositImageUploadArea(
    images: List<String>,
    uploadHint: String,
    imageDescription: String,
    testTag: String,
    uploading: Boolean,
    onAdd: () -> Unit,
    onRemove: (Int) -> Unit
) {
    // Clip comes before background and drawBehind, so the fill and the dashed stroke follow the
    // rounded tag shape. Clicks are enabled only while empty and not uploading, so once thumbnails
    // exist, taps on the box outside them do nothing.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(StoreGoldLayout.UploadHeight)
            .clip(AppShapes.tag)
            .background(StoreGoldUploadBg)
            .drawBehind {
                // The corner radius is read from the tag shape's top-start corner, resolved
                // against the current size and density, so the dashes line up with the clip. The
                // stroke is 1dp wide, with 4dp dashes and 4dp gaps.
                drawRoundRect(
                    color = StoreGoldUploadBorder,
                    cornerRadius = CornerRadius(AppShapes.tag.topStart.toPx(size, this)),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(4.dp.toPx(), 4.dp.toPx())
                        )
                    )
                )
            }
            .clickableWhen(enabled = !uploading && images.isEmpty(), onClick = onAdd)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        if (images.isEmpty()) {
            // This is the first upload, with no thumbnail yet: the spinner replaces the hint, and
            // the disabled box click blocks a second pick.
            if (uploading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(AppSizes.progress),
                    color = StoreGoldAccent,
                    strokeWidth = AppBorders.progress
                )
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "+",
                        color = wTextHint,
                        style = AppTypography.largeSymbol,
                        fontWeight = FontWeight.Light
                    )
                    Text(
                        text = uploadHint,
                        color = wTextGray,
                        lineHeight = AppTypography.hint.lineHeight,
                        style = AppTypography.hint
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(AppSpacing.compact),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The index sent to onRemove is the position in the current list. The content
                // description appends a 1-based number with no separator, so a description of
                // "Image" at index 0 gives "Image1".
                images.forEachIndexed { index, uri ->
                    Box(
                        modifier = Modifier.size(68.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        AsyncImage(
                            model = uri,
                            contentDescription = imageDescription + (index + 1),
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(AppShapes.tag)
                        )
                        // The remove badge sits over the thumbnail's top-end corner. Its click has
                        // no uploading check, so images can still be removed while an upload is
                        // running.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(18.dp)
                                .clip(AppShapes.card)
                                .background(Color(0xCC000000))
                                .noRippleClickable { onRemove(index) },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "×",
                                color = Color.White,
                                style = AppTypography.symbol
                            )
                        }
                    }
                }
                // The add tile appears only below three images: with two images it shows, and at
                // three it is gone, so this UI offers no way to add a fourth.
                if (images.size < 3) {
                    // The tile's click is disabled during upload, which matches the outer box so
                    // that only one add can be in flight from this view.
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .border(
                                AppBorders.standard,
                                StoreGoldUploadBorder,
                                AppShapes.tag
                            )
                            .clickableWhen(enabled = !uploading, onClick = onAdd),
                        contentAlignment = Alignment.Center
                    ) {
                        // During an upload the tile swaps its plus sign for a spinner, so the new
                        // image's slot shows progress where it will appear.
                        if (uploading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(AppSizes.progressButton),
                                color = StoreGoldAccent,
                                strokeWidth = AppBorders.progress
                            )
                        } else {
                            Text(
                                text = "+",
                                color = wTextHint,
                                style = AppTypography.largeSymbol,
                                fontWeight = FontWeight.Light
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds the consent row for the store-gold wallet flow, plus a modifier helper that attaches a
 * click handler only when it is enabled.
 */
@Composable
private fun AgreementCheckRow(
    agreed: Boolean,
    businessLabel: String,
    onToggle: () -> Unit,
    onShowBusiness: () -> Unit,
    onShowAntiFraud: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The row uses three segments in a fixed order: a plain lead-in, the caller's business label
    // and the anti-fraud agreement. Only the last two are clickable. The test tag is appended to
    // the caller's modifier.
    AppAgreementRow(
        checked = agreed,
        onToggle = onToggle,
        parts = listOf(
            AppAgreementText("阅读并同意"),
            AppAgreementText(businessLabel, onClick = onShowBusiness),
            AppAgreementText("《反诈安全协议》", onClick = onShowAntiFraud)
        ),
        modifier = modifier.testTag("store_gold_agreement")
    )
}

// Adds a ripple-free click handler only while enabled; otherwise the modifier is returned unchanged.
@Composable
private fun Modifier.clickableWhen(enabled: Boolean, onClick: () -> Unit): Modifier {
    return if (enabled) noRippleClickable(onClick = onClick) else this
}
