/*
 * Renders the precious-metal pickup page. The caller supplies per-metal balances, fees, minimums
 * and bar inventory in maps keyed by metal code. The screen keeps the chosen tab, typed weight,
 * remark, bar selections and agreement consent as local state. On each recomposition it reads the
 * current tab's values from the maps, validates the typed weight, totals the selected bars and
 * estimates the fee, then passes these to the content area and the reservation bar. Consent is set
 * only by confirming a ready agreement in the sheet, and it is revoked when the agreement stops
 * being ready.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.formatFixed
import kotlinx.coroutines.delay

/**
 * Every input arrives as a parameter with an empty default and every action leaves through a
 * callback; onReserve is passed unchanged to the reservation bar, which decides when to call it.
 */
@Composable
fun MetalExchangeScreen(
    onBack: () -> Unit = {},
    agreement: MetalExchangeAgreementState = MetalExchangeAgreementState(),
    onRetryAgreement: () -> Unit = {},
    accountWeights: Map<Int, Double> = emptyMap(),
    feePerGramMap: Map<Int, Double> = emptyMap(),
    minimumWithdrawalMap: Map<Int, Double> = emptyMap(),
    inventory: Map<Int, List<GoldBarInventoryItem>> = emptyMap(),
    inventoryLoadingByCode: Set<Int> = emptySet(),
    inventoryErrorByCode: Map<Int, String?> = emptyMap(),
    goldBarOnlyEnabled: Boolean = false,
    onRetryInventory: () -> Unit = {},
    onGotoOrderList: () -> Unit = {},
    onReserve: (Int, Double, String, Map<Long, Int>) -> Unit = { _, _, _, _ -> }
) {
    // Codes 1, 2 and 3 are the keys for every map and for the inventory; remember builds this list
    // once per composition.
    val tabs = remember {
        listOf(
            ExchangeTab(1, "黄金"),
            ExchangeTab(2, "铂金"),
            ExchangeTab(3, "白银")
        )
    }
    // Starts on code 1, the first tab; weightInput and remark are kept when the tab changes.
    var selectedTab by remember { mutableStateOf(1) }
    var weightInput by remember { mutableStateOf("") }
    var remark by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var sheetVisible by remember { mutableStateOf(false) }
    // An agreement that is no longer ready revokes any earlier consent.
    LaunchedEffect(agreement.content, agreement.isReady) {
        if (!agreement.isReady) agreed = false
    }
    var toastMessage by remember { mutableStateOf<String?>(null) }
    // Maps inventory item id to chosen count; as a state map, edits to it recompose the totals
    // below.
    val selections = remember { mutableStateMapOf<Long, Int>() }
    // A new message restarts this effect and cancels the old delay, so each toast gets a full 1800
    // ms; setting an equal string while one is shown does not restart it.
    LaunchedEffect(toastMessage) { if (toastMessage != null) { delay(1800); toastMessage = null } }
    // Item ids belong to one metal's inventory, so switching tabs drops the old counts; this also
    // runs once on first composition, when the map is already empty.
    LaunchedEffect(selectedTab) { selections.clear() }
    val weight = accountWeights[selectedTab] ?: 0.0
    val fee = feePerGramMap[selectedTab] ?: 0.0
    // A missing balance or fee falls back to zero, and a missing minimum falls back to 0.01.
    val minimumWithdrawal = minimumWithdrawalMap[selectedTab] ?: 0.01
    // A tab with no loaded inventory yields an empty list; bars are listed lightest first.
    val items = inventory[selectedTab].orEmpty().sortedBy { it.unitWeight }
    // Text that does not parse, such as ".", counts as 0.0.
    val requestedWeight = weightInput.toDoubleOrNull() ?: 0.0
    // Counts the characters after the first dot, or 0 when there is none: "12.345" gives 3 and
    // "12" gives 0.
    val decimalCount = weightInput.substringAfter('.', "").length
    // True only when something is typed and it exceeds the account balance, e.g. 5.2 typed against
    // a 5.0 balance.
    val weightEnough = weightInput.isNotBlank() && requestedWeight > weight
    // With a 0.01 minimum, "0.005" fails both tests, while "1.2345" fails on precision alone.
    val weightBelowMinimumOrPrecision = weightInput.isNotBlank() &&
        (requestedWeight < minimumWithdrawal || decimalCount > 3)
    // Counts for ids not in the current list are ignored; two 10 g bars and one 5 g bar give 25.0.
    val selectedWeight = items.sumOf { item -> (selections[item.id] ?: 0) * item.unitWeight }
    val remainingWeight = com.garderex.userapp.feature.wallet.remainingMetalExchangeWeight(requestedWeight, selectedWeight)
    // A fee that cannot be calculated is shown as zero.
    val totalFee = runCatching {
        // The per-gram fee is passed as a four-decimal string and blank input as "0"; a null from
        // the final parse also ends at 0.0.
        calculateMetalExchangeFee(weightInput.ifBlank { "0" }, formatFixed(fee, 4), items, selections)
    }.getOrNull()?.formatYuan()?.toDoubleOrNull() ?: 0.0
    Box(Modifier.fillMaxSize()) {
        AppPageScaffold(
            title = "提货",
            pagePath = "metal_exchange",
            onBack = onBack,
            colors = AppTopBarDefaults.colors(
                containerColor = WCardBg,
                titleColor = WTextDark,
                navigationIconColor = WTextDark
            ),
            containerColor = WPageBg,
            topBarLayout = AppTopBarDefaults.standard44(
                AppTypography.pageTitle.fontSize,
                AppTypography.pageTitle.lineHeight,
                FontWeight.Bold
            ),
            bottomBar = {
                MetalExchangeReserveBar(
                    agreement = agreement,
                    onRetryAgreement = onRetryAgreement,
                    onGotoOrderList = onGotoOrderList,
                    onReserve = onReserve,
                    weightEnough = weightEnough,
                    weightBelowMinimumOrPrecision = weightBelowMinimumOrPrecision,
                    requestedWeight = requestedWeight,
                    goldBarOnlyEnabled = goldBarOnlyEnabled,
                    items = items,
                    agreed = agreed,
                    onAgreedChange = { agreed = it },
                    onShowAgreement = { sheetVisible = true },
                    selections = selections,
                    onToast = { toastMessage = it },
                    selectedTab = selectedTab,
                    remark = remark
                )
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            designWidth = 390.dp,
            systemBars = AppPageSystemBars(WCardBg, WCardBg, 44.dp)
        ) { padding ->
            MetalExchangeContent(
                padding = padding,
                tabs = tabs,
                selectedTab = selectedTab,
                onSelectTab = { selectedTab = it },
                selectedWeight = selectedWeight,
                weight = weight,
                fee = fee,
                totalFee = totalFee,
                weightEnough = weightEnough,
                weightBelowMinimumOrPrecision = weightBelowMinimumOrPrecision,
                minimumWithdrawal = minimumWithdrawal,
                goldBarOnlyEnabled = goldBarOnlyEnabled,
                requestedWeight = requestedWeight,
                items = items,
                selections = selections,
                remainingWeight = remainingWeight,
                inventoryLoadingByCode = inventoryLoadingByCode,
                inventoryErrorByCode = inventoryErrorByCode,
                onRetryInventory = onRetryInventory,
                weightInput = weightInput,
                onWeightInputChange = { weightInput = it },
                remark = remark,
                onRemarkChange = { remark = it }
            )
        }
        // The sheet shows its unavailable message only after loading has finished without a ready
        // agreement.
        if (sheetVisible) {
            AgreementSheet(
                title = "提货协议",
                content = agreement.content,
                loading = agreement.loading,
                error = agreement.unavailableMessage.takeIf { !agreement.loading && !agreement.isReady && it.isNotBlank() },
                onRetry = onRetryAgreement,
                confirmEnabled = agreement.isReady,
                onConfirm = { if (agreement.isReady) { agreed = true; sheetVisible = false } },
                onDismiss = { sheetVisible = false }
            )
        }
        // Drawn last in the Box, so it sits above both the scaffold and the sheet.
        toastMessage?.let { WalletToast(it, Modifier.align(Alignment.Center)) }
    }
}

/**
 * Stateless form body: it renders from the values it is given and reports every change through
 * callbacks. The tab row sits outside the scrolling column, so it stays visible while the form
 * scrolls.
 */
@Composable
private fun MetalExchangeContent(
    padding: PaddingValues,
    tabs: List<ExchangeTab>,
    selectedTab: Int,
    onSelectTab: (Int) -> Unit,
    selectedWeight: Double,
    weight: Double,
    fee: Double,
    totalFee: Double,
    weightEnough: Boolean,
    weightBelowMinimumOrPrecision: Boolean,
    minimumWithdrawal: Double,
    goldBarOnlyEnabled: Boolean,
    requestedWeight: Double,
    items: List<GoldBarInventoryItem>,
    selections: MutableMap<Long, Int>,
    remainingWeight: Double,
    inventoryLoadingByCode: Set<Int>,
    inventoryErrorByCode: Map<Int, String?>,
    onRetryInventory: () -> Unit,
    weightInput: String,
    onWeightInputChange: (String) -> Unit,
    remark: String,
    onRemarkChange: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .background(wPageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ExchangeTabs(tabs, selectedTab, onSelectTab)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = AppSpacing.pageHorizontal,
                    top = AppSpacing.pageVertical,
                    end = AppSpacing.pageHorizontal,
                    bottom = AppSpacing.large
                ),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
        ) {
            // Input rejected by isDecimalInput is ignored, so the field keeps its previous text.
            // The ±10 steps go through adjustMetalExchangeWeight, capped at the account weight.
            WithdrawWeightSection(
                extract = weightInput,
                onExtractChange = { if (isDecimalInput(it)) onWeightInputChange(it) },
                accountWeight = weight,
                feePerGram = fee,
                totalFee = totalFee,
                isOut = weightEnough,
                isLowest = weightBelowMinimumOrPrecision,
                lowest = minimumWithdrawal,
                goldBarOnlyEnabled = goldBarOnlyEnabled,
                canDecrease = requestedWeight > 0.0001,
                canIncrease = 0.0001 + requestedWeight < weight,
                onDecrease = { onWeightInputChange(adjustMetalExchangeWeight(requestedWeight, -10.0, weight)) },
                onIncrease = { onWeightInputChange(adjustMetalExchangeWeight(requestedWeight, 10.0, weight)) }
            )
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                SectionTitle("金条（剩余${fmt3(remainingWeight)}克按板料提取）")
                val error = inventoryErrorByCode[selectedTab]
                when {
                    selectedTab in inventoryLoadingByCode -> Text("库存加载中", color = WTextHint, style = AppTypography.hint)
                    error != null -> Text(error + "，点击重试", Modifier.noRippleClickable(onRetryInventory), color = ExchangeFee, style = AppTypography.hint)
                    items.isEmpty() -> Text("暂无可提金条", color = WTextHint, style = AppTypography.hint)
                    else -> Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = (METAL_EXCHANGE_INVENTORY_ROW_HEIGHT_DP * METAL_EXCHANGE_INVENTORY_MAX_VISIBLE_ROWS + METAL_EXCHANGE_INVENTORY_VERTICAL_PADDING_DP * 2).dp)
                            .clip(AppShapes.card)
                            .background(WCardBg)
                            .verticalScroll(rememberScrollState())
                    ) {
                        items.forEachIndexed { index, item ->
                            val count = selections[item.id] ?: 0
                            InventoryRow(
                                item = item,
                                count = count,
                                canDecrease = count > 0,
                                canIncrease = canIncBar(item, requestedWeight, weightEnough, weightBelowMinimumOrPrecision, count, selectedWeight),
                                showDivider = index < items.lastIndex,
                                onDecrease = { selections[item.id] = count - 1 },
                                onIncrease = { selections[item.id] = count + 1 }
                            )
                        }
                    }
                }
            }
            RemarkSection(remark) { if (it.length <= 200) onRemarkChange(it) }
        }
    }
}

/**
 * Decides the outcome of footer clicks and reports it only through callbacks; it holds no state of
 * its own. Checks run in order, so a missing agreement is reported before missing consent, and
 * onReserve receives the zero-free copy of the bar counts.
 */
@Composable
private fun MetalExchangeReserveBar(
    agreement: MetalExchangeAgreementState,
    onRetryAgreement: () -> Unit,
    onGotoOrderList: () -> Unit,
    onReserve: (Int, Double, String, Map<Long, Int>) -> Unit,
    weightEnough: Boolean,
    weightBelowMinimumOrPrecision: Boolean,
    requestedWeight: Double,
    goldBarOnlyEnabled: Boolean,
    items: List<GoldBarInventoryItem>,
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onShowAgreement: () -> Unit,
    selections: Map<Long, Int>,
    onToast: (String) -> Unit,
    selectedTab: Int,
    remark: String
) {
    ExchangeFooter(
        agreed = agreed,
        onToggleAgreement = {
            when {
                agreed -> onAgreedChange(false)
                agreement.isReady -> onAgreedChange(true)
                // Ticking an agreement that is not ready opens the sheet and loads it, unless a
                // load is already running.
                else -> {
                    onShowAgreement()
                    if (!agreement.loading) onRetryAgreement()
                }
            }
        },
        onShowAgreement = {
            onShowAgreement()
            if (!agreement.isReady && !agreement.loading) onRetryAgreement()
        },
        onGotoOrderList = onGotoOrderList,
        onReserve = {
            val bars = selections.filterValues { it > 0 }
            when {
                !agreement.isReady -> {
                    onToast(agreement.unavailableMessage.ifBlank { "提货协议加载中，请稍后" })
                    if (!agreement.loading) onRetryAgreement()
                }
                !agreed -> onToast("请阅读并同意提货协议")
                requestedWeight <= 0.0 -> onToast("请输入有效克重")
                weightEnough -> onToast("输入克重超过可提现克重")
                weightBelowMinimumOrPrecision -> onToast("输入克重不符合提取要求")
                goldBarOnlyEnabled && !isGoldBarOnlySelectionComplete(requestedWeight, bars, items) -> onToast("只能提金条，不能提板料")
                else -> onReserve(selectedTab, requestedWeight, remark, bars)
            }
        }
    )
}

/**
 * Inventory list sizes are in dp; the visible row count is fractional, 5.5 rows of 60 dp each.
 */
const val METAL_EXCHANGE_INVENTORY_ROW_HEIGHT_DP = 60.0
const val METAL_EXCHANGE_INVENTORY_MAX_VISIBLE_ROWS = 5.5
const val METAL_EXCHANGE_INVENTORY_VERTICAL_PADDING_DP = 8.0
/**
 * Pairs an integer key with a title; it is private to this file.
 */
private data class ExchangeTab(val key: Int, val title: String)

private val ExchangeDivider = Color(0xFFF5F5F5)
private val ExchangeTabText = AppColors.textSecondary
private val ExchangeStepEnabled = Color(0x40F8D459)
private val ExchangeLink = Color(0xFF1890FF)
private val ExchangeFee = Color(0xFFE84C3D)

/*
 * Draws the tab strip for the metal exchange screen with Jetpack Compose. It keeps no state of its
 * own: the caller passes the selected key and moves the highlight by changing that key when
 * onSelect reports a tap. Test tags on the row and on each tab let UI tests find them.
 */
/**
 * Draws the row of exchange tabs, one tab per entry, where the tab whose key matches the
 * selected key is highlighted and a tap reports its key.
 */
@Composable
private fun ExchangeTabs(
    tabs: List<ExchangeTab>,
    selectedKey: Int,
    onSelect: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .background(wCardBg)
            .testTag("metal_exchange_tabs"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Every tab gets weight 1f, so the row width is split evenly: with four tabs, each takes a
        // quarter. Tabs that share a key are all highlighted together and get the same test tag.
        tabs.forEach { tab ->
            val selected = tab.key == selectedKey
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .noRippleClickable { onSelect(tab.key) }
                    .testTag("metal_exchange_tab_${tab.key}"),
                contentAlignment = Alignment.Center,
            ) {
                // SpaceBetween inside a minimum height of 28dp keeps the title at the top and the
                // underline bar at the bottom.
                Column(
                    modifier = Modifier.heightIn(min = 28.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        tab.title,
                        color = if (selected) wTextDark else ExchangeTabText,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        style = AppTypography.sectionTitle,
                    )
                    // The 32 by 3dp bar is always laid out and only turns transparent when the tab
                    // is unselected, so every tab keeps the same height.
                    Box(
                        Modifier
                            .width(32.dp)
                            .height(3.dp)
                            .clip(AppShapes.tag)
                            .background(if (selected) wGold else Color.Transparent),
                    )
                }
            }
        }
    }
}

/*
 * Renders the pickup-weight part of a metal exchange screen: a titled card holding a weight entry
 * row, and below it either a validation warning or a fee-and-balance row. The composable holds no
 * state. The caller owns the entered text and every derived value (isOut, isLowest, canDecrease,
 * canIncrease, totalFee). Edits go back to the caller through onExtractChange, onDecrease and
 * onIncrease. goldBarOnlyEnabled adds minus and plus step buttons around the input.
 */
@Composable
private fun WithdrawWeightSection(
    extract: String,
    onExtractChange: (String) -> Unit,
    accountWeight: Double,
    feePerGram: Double,
    totalFee: Double,
    isOut: Boolean,
    isLowest: Boolean,
    lowest: Double,
    goldBarOnlyEnabled: Boolean,
    canDecrease: Boolean,
    canIncrease: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // The test tag lets UI tests find this whole section, including the warning area.
    Column(modifier = Modifier.fillMaxWidth().testTag("metal_exchange_weight_section"), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        SectionTitle("提货克重")
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp).clip(AppShapes.card).background(WCardBg).padding(AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp).clip(AppShapes.tag).background(WCardBg).border(AppBorders.standard, ExchangeDivider, AppShapes.tag).padding(horizontal = AppSpacing.large),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "提取克重", color = WTextDark, style = AppTypography.body, fontWeight = FontWeight.Medium)
                // This weighted spacer takes all free width, so the label stays at the start and
                // the input, buttons and unit are pushed to the end.
                Spacer(modifier = Modifier.weight(1f))
                // Step buttons appear only in gold-bar-only mode, and whether they are enabled
                // comes from canDecrease and canIncrease, so the step limits are decided by the
                // caller.
                if (goldBarOnlyEnabled) {
                    CompactStepButton("-", canDecrease, onDecrease)
                    Spacer(modifier = Modifier.width(AppSpacing.small))
                }
                // The raw text is passed through unparsed; parsing and range checks happen
                // wherever isOut and isLowest are computed.
                WeightInput(extract, onExtractChange)
                if (goldBarOnlyEnabled) {
                    Spacer(modifier = Modifier.width(AppSpacing.small))
                    CompactStepButton("+", canIncrease, onIncrease)
                }
                Spacer(modifier = Modifier.width(AppSpacing.small))
                Text(text = "克", color = WTextDark, style = AppTypography.body, fontWeight = FontWeight.Medium)
            }
        }
        // The minimum height keeps this slot at least 18dp tall whichever branch is shown.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A warning replaces the fee row while the entered weight is invalid
            when {
                // isOut is tested first, so if both flags are true only the over-balance message
                // appears, quoting accountWeight formatted by fmt3.
                isOut -> Text(
                    text = "输入克重超过可提现克重，账户克重${fmt3(accountWeight)}克",
                    color = ExchangeFee,
                    style = AppTypography.assistLabel,
                )
                // The message states a three-decimal limit, but nothing here checks the number of
                // decimals.
                isLowest -> Text(
                    text = "最低${fmtWeightTrim(lowest)}克起兑换，最多三位小数",
                    color = ExchangeFee,
                    style = AppTypography.assistLabel,
                )
                else -> FeeAndBalanceRow(totalFee, feePerGram, accountWeight)
            }
        }
    }
}

/*
 * Two private composables build pieces of a wallet screen for exchanging metal by weight: a
 * compact numeric weight entry field and a row that shows the fee beside the account's weight
 * balance. Both are stateless. The caller owns the text and the numbers and passes them in on each
 * recomposition.
 */
@Composable
private fun WeightInput(value: String, onValueChange: (String) -> Unit) {
    // The field does no filtering or parsing. Every edit goes straight to onValueChange, and the
    // caller must store it and pass it back as value, or the field will not update. The decimal
    // keyboard only picks which keyboard is offered.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .width(52.dp)
            .testTag("metal_exchange_weight_input"),
        singleLine = true,
        textStyle = AppTypography.body.copy(color = wTextDark, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        cursorBrush = SolidColor(wGold),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Placeholder shown while the field is empty
                if (value.isBlank()) {
                    // The placeholder uses the same colour and style as typed text, so an empty
                    // field reads as 0.
                    Text(
                        "0",
                        color = wTextDark,
                        lineHeight = AppTypography.body.lineHeight,
                        style = AppTypography.body
                    )
                }
                // inner() draws the real text and cursor. The Box centres it over the placeholder,
                // so both share the same spot.
                inner()
            }
        }
    )
}

@Composable
private fun FeeAndBalanceRow(totalFee: Double, feePerGram: Double, accountWeight: Double) {
    // SpaceBetween pins the fee group to the start and the account weight to the end, whatever the
    // width of either.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = AppSpacing.tiny),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("手续费", color = wTextHint, style = AppTypography.hint)
            Spacer(Modifier.width(AppSpacing.compact))
            Text(
                "¥ ${fmt2(totalFee)}",
                color = ExchangeFee,
                fontWeight = FontWeight.Bold,
                style = AppTypography.hint
            )
        }
        // The balance is end-aligned text.
        Text(
            text = "账户克重: ${fmt3(accountWeight)}克",
            color = wTextHint,
            textAlign = TextAlign.End,
            style = AppTypography.hint
        )
    }
}

/*
 * Draws one row of a gold-bar exchange list: a label column with the bar type, stock and per-gram
 * fee, beside a minus, count and plus stepper. The row keeps no state of its own. The caller
 * passes in the current count, whether each step is allowed, and the callbacks, so all counting
 * and limits are handled outside.
 */
// One gold bar's label, stock and stepper controls, with an optional bottom divider.
@Composable
private fun InventoryRow(
    item: GoldBarInventoryItem,
    count: Int,
    canDecrease: Boolean,
    canIncrease: Boolean,
    showDivider: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // The outer Box lets the divider sit on the bottom edge without adding height, and the 60dp
    // minimum keeps rows even. The test tag adds the item id, so each row can be found by its id.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .testTag("metal_exchange_inventory_" + item.id),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column all the space the fixed stepper leaves, so a long bar
            // name wraps instead of pushing the stepper away.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = AppSpacing.small),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.barType,
                    color = WTextDark,
                    style = AppTypography.body,
                    fontWeight = FontWeight.Bold,
                )
                // The fee goes through formatMetalExchangeRate before the per-gram unit is added.
                Text(
                    text = "库存: ${item.stock}件  工费：${formatMetalExchangeRate(item.feePerGram)}元/克",
                    color = WTextHint,
                    style = AppTypography.assistLabel,
                )
            }

            // The 92dp width is the sum of its parts: a 28dp minus cell, a 36dp count box and a
            // 28dp plus cell.
            Row(
                modifier = Modifier
                    .width(92.dp)
                    .heightIn(min = 28.dp)
                    .clip(AppShapes.card)
                    .border(AppBorders.standard, ExchangeDivider, AppShapes.card),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The caller decides the enabled flags, so limits such as zero count or available
                // stock are never checked here.
                StepperCell("-", 28.dp, canDecrease, onDecrease)
                Box(
                    modifier = Modifier
                        .width(36.dp)
                        .heightIn(min = 28.dp)
                        .background(WCardBg),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "${count}件",
                        color = WTextDark,
                        style = AppTypography.body,
                        fontWeight = FontWeight.Bold,
                    )
                }
                StepperCell("+", 28.dp, canIncrease, onIncrease)
            }
        }

        // The divider is drawn after the Row, so it paints over the row's bottom edge instead of
        // sitting below it.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(AppBorders.divider)
                    .background(ExchangeDivider),
            )
        }
    }
}

/*
 * Renders two small tappable step controls that share one enabled rule: when enabled they fill
 * with the translucent step tint and dark text, and when disabled they fill with the divider grey
 * and hint text and ignore taps. Each control keeps its own remembered interaction source and
 * passes no indication, so presses draw no ripple. StepperCell takes its width from the caller,
 * while CompactStepButton is a fixed 28dp pill.
 */
// Divider and enabled step colours, and two compact step controls: a
// fixed-width stepper cell and a small pill-shaped step button, each drawing a symbol.


@Composable
private fun StepperCell(
    symbol: String,
    width: Dp,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Because indication is null below, this source only satisfies clickable, and remember keeps
    // the same instance across recompositions.
    val source = remember { MutableInteractionSource() }
    // The height is only a 28dp minimum, so larger text can make the cell taller while its width
    // stays fixed.
    Box(
        modifier = Modifier
            .width(width)
            .heightIn(min = 28.dp)
            .background(if (enabled) ExchangeStepEnabled else ExchangeDivider)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            symbol,
            color = if (enabled) WTextDark else WTextHint,
            lineHeight = AppTypography.body.lineHeight,
            style = AppTypography.body,
        )
    }
}

@Composable
private fun CompactStepButton(
    symbol: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    // Clipping comes before background, so the fill is painted inside the pill; in the reverse
    // order the corners would be square.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(AppShapes.pill)
            .background(if (enabled) ExchangeStepEnabled else ExchangeDivider)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The colour rule matches StepperCell, but this control uses the button style instead of
        // body.
        Text(
            symbol,
            color = if (enabled) WTextDark else WTextHint,
            lineHeight = AppTypography.button.lineHeight,
            style = AppTypography.button,
        )
    }
}

/*
 * Draws a titled remark entry for the metal exchange screen. SectionTitle supplies the bold
 * heading, and RemarkSection stacks it above a rounded card in which a hint text sits under a
 * single-line BasicTextField. The text is hoisted, so the caller owns the value and receives every
 * edit.
 */
/**
 * The field shows only the value passed in, so the caller must feed each onValueChange result back
 * as value, or typed text never appears.
 */
@Composable
private fun RemarkSection(value: String, onValueChange: (String) -> Unit) {
    // The test tags on this column and on the input let UI tests find the section and the field.
    Column(modifier = Modifier.fillMaxWidth().testTag("metal_exchange_remark_section"), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        SectionTitle("备注")
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(AppShapes.card).background(WCardBg).padding(AppSpacing.medium),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Placeholder drawn beneath the field while the remark is empty
            if (value.isEmpty()) {
                Text(
                    "请输入备注（如特殊需求、收货说明等）",
                    color = WTextHint,
                    lineHeight = AppTypography.hint.lineHeight,
                    style = AppTypography.hint,
                )
            }
            // Declared after the hint, so it draws on top. Both children are start-aligned by the
            // Box, which puts the cursor over the hint's first character; the 48dp minimum keeps
            // the card tappable while it is empty.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().testTag("metal_exchange_remark_input"),
                textStyle = AppTypography.body.copy(color = WTextDark),
                singleLine = true,
                cursorBrush = SolidColor(WGold),
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The 17dp minimum keeps title rows the same height even if the text style measures shorter.
    Box(modifier = Modifier.fillMaxWidth().heightIn(min = 17.dp), contentAlignment = Alignment.CenterStart) {
        Text(text, style = AppTypography.sectionTitle, color = WTextDark, fontWeight = FontWeight.Bold)
    }
}

/*
 * Builds the footer of the metal exchange screen and provides two input checks for withdrawing
 * bars. The footer composable only lays out the agreement checkbox and two buttons; every action
 * and the agreed state come in from the caller. The decimal check and the bar check are pure
 * functions that a caller can run before accepting input or letting a bar count increase.
 */
@Composable
private fun ExchangeFooter(
    agreed: Boolean,
    onToggleAgreement: () -> Unit,
    onShowAgreement: () -> Unit,
    onGotoOrderList: () -> Unit,
    onReserve: () -> Unit
) {
    // The imePadding call keeps the footer above the soft keyboard while a field is being edited,
    // and the test tags let UI tests find each control.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .background(wCardBg)
            .padding(AppSpacing.medium)
            .testTag("metal_exchange_footer")
    ) {
        AppAgreementRow(
            checked = agreed,
            onToggle = onToggleAgreement,
            parts = listOf(
                AppAgreementText("阅读并同意"),
                AppAgreementText("《提货协议》", onClick = onShowAgreement)
            ),
            modifier = Modifier.testTag("metal_exchange_agreement")
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        AppSubmitActions(
            primary = AppSubmitAction(
                text = "前往预约",
                onClick = onReserve,
                modifier = Modifier.testTag("metal_exchange_reserve")
            ),
            secondary = AppSubmitAction(
                text = "订单/预约列表",
                onClick = onGotoOrderList,
                modifier = Modifier.testTag("metal_exchange_order_list")
            )
        )
    }
}

/**
 * An empty value passes, so a field can be cleared completely. Digits are accepted along with at
 * most one dot, so "12.5" and "." pass but "1.2.3" and "-1" fail.
 */
private fun isDecimalInput(value: String): Boolean {
    if (value.isEmpty()) return true
    var dotCount = 0
    return value.all { ch ->
        when {
            ch.isDigit() -> true
            ch == '.' -> {
                // The lambda increments the captured counter, so a second dot fails and all stops
                // scanning there.
                dotCount += 1
                dotCount == 1
            }
            else -> false
        }
    }
}

// Whether one more bar of this item still fits into the remaining withdraw weight.
private fun canIncBar(
    item: GoldBarInventoryItem,
    total: Double,
    isOut: Boolean,
    isLowest: Boolean,
    count: Int,
    unit: Double
): Boolean {
    if (isOut || isLowest) return false
    // The 0.0001 margin absorbs Double rounding in every weight comparison.
    if (total <= 0.0001) return false
    if (item.unitWeight <= 0.0001) return false
    // Rejects the bar when a single bar of this item weighs more than the remaining total.
    if (item.unitWeight - total > 0.0001) return false
    if (count >= item.stock) return false
    // For example, with total 25, unit 10 and unitWeight 10, next is 15, which still covers one
    // bar, so the result is true.
    val next = total - unit
    return next + 0.0001 >= item.unitWeight
}
