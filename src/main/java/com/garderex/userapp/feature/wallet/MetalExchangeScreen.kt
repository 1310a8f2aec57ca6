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

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors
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
            screenId = "metal_exchange",
            onBack = onBack,
            colors = AppTopBarDefaults.colors(
                containerColor = WCardBg,
                titleColor = WTextDark,
                iconColor = WTextDark
            ),
            contentBackground = WPageBg,
            layout = AppTopBarDefaults.standard44(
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
            safeWidth = 390.dp,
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
                unavailableMessage = agreement.unavailableMessage?.takeIf { !agreement.loading && !agreement.isReady },
                onRetry = onRetryAgreement,
                readyForConfirmation = agreement.isReady,
                onConfirm = { if (agreement.isReady) { agreed = true; sheetVisible = false } },
                onDismiss = { sheetVisible = false }
            )
        }
        // Drawn last in the Box, so it sits above both the scaffold and the sheet.
        toastMessage?.let { WalletToast(it, Modifier.align(Alignment.Center)) }
    }
}

/**
 * Inventory list sizes are in dp; the visible row count is fractional, 5.5 rows of 60 dp each.
 */
const val METAL_EXCHANGE_INVENTORY_ROW_HEIGHT_DP = 60.0
const val METAL_EXCHANGE_INVENTORY_MAX_VISIBLE_ROWS = 5.5
const val METAL_EXCHANGE_INVENTORY_VERTICAL_PADDING_DP = 8.0
private val ExchangeDivider = Color(0xFFF5F5F5)
private val ExchangeTabText = AppColors.textSecondary
private val ExchangeStepEnabled = Color(0x40F8D459)
private val ExchangeLink = Color(0xFF1890FF)
private val ExchangeFee = Color(0xFFE84C3D)
