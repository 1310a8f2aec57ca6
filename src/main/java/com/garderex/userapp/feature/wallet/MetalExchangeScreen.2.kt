/*
 * Implements a Compose screen for converting or withdrawing a weight of metal from inventory.
 * MetalExchangeScreen owns all editable state: tab, weight text, remark, agreement flag and
 * per-key quantities. It hands values and callbacks down to MetalExchangeContent for the form and
 * MetalExchangeBottomBar for agreement and submit handling. Weight edits from typing and the ±10
 * steppers both go through updateExtract. Submit checks agreement readiness, consent and weight in
 * a fixed order before calling onConfirm.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppSpacing

/**
 * Stateful entry point: the remember calls keep form state across recompositions, and children
 * only read it or change it through the lambdas passed here.
 */
@Composable
fun MetalExchangeScreen(
    type: Int,
    coin: String,
    inventoryWeight: Double,
    unitValue: Double,
    enabledTabs: Set<Int>,
    isLoading: Boolean,
    isSubmitting: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    onInventoryClick: () -> Unit = {},
    onConfirm: (Int, Double, String, Map<Long, Int>) -> Unit,
    onBottomAction: () -> Unit,
    agreementState: MetalExchangeAgreementState,
    onLoadAgreement: () -> Unit,
    inventoryItems: List<InventoryItem> = emptyList()
) {
    // Remembered without keys, so the five tab types 0–4 and their labels are built once per
    // composition.
    val tabs = remember {
        listOf(
            ExchangeTab(0, "转实物"),
            ExchangeTab(1, "转数字"),
            ExchangeTab(2, "转稀有"),
            ExchangeTab(3, "提金条"),
            ExchangeTab(4, "提板料")
        )
    }
    // Type-to-label map shared by the top bar and the inventory section; a type outside 0–4 finds
    // no label.
    val tabLabels = remember(tabs) { tabs.associate { it.type to it.label } }
    val minWeight = metalExchangeMinWeight(coin)
    val unit = metalExchangeUnit(coin)
    // True only when the entry type is 3, tab 3 is the sole enabled tab and inventoryWeight is at
    // most 25; the same flag drives both the UI sections and the stricter submit check.
    val isGoldBarOnly = inventoryWeight <= 25 && enabledTabs == setOf(3) && type == 3

    // Seeded from type on first composition only; a later change of the type argument does not
    // reset the chosen tab.
    var selectedTab by remember { mutableStateOf(type) }
    var extractText by remember { mutableStateOf("") }
    var remark by remember { mutableStateOf("") }
    // Consent starts checked; the footer can clear it or set it again.
    var agreed by remember { mutableStateOf(true) }
    var submitAttempted by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    // Recomputed on every recomposition from the text, so text that does not parse, such as ".",
    // counts as 0.0.
    val selectedWeight = extractText.toDoubleOrNull() ?: 0.0
    val selectedTabWeight = roundMetalExchangeWeight(inventoryWeight)
    // The tab list built above has only types 0–4, so the type-5 check finds nothing and maxWeight
    // is the rounded inventory weight.
    val maxWeight = if (!tabs.any { it.type == 5 }) selectedTabWeight else 1.0
    // mutableStateMapOf makes writes from child sections recompose this screen; zero entries are
    // dropped at submit.
    val extractQuantities = remember { mutableStateMapOf<Long, Int>() }

    // Accepts only decimal input; the selected quantities are dropped when the
    // new weight is empty or falls below the minimum weight.
    fun updateExtract(raw: String) {
        // Input rejected by isDecimalInput is ignored, so the field keeps its previous text.
        if (isDecimalInput(raw)) {
            extractText = raw
            val value = raw.toDoubleOrNull() ?: 0.0
            // The 0.0001 tolerance absorbs floating error: with a minWeight of 1.0, a value of
            // 0.99995 keeps the quantities because 1.0 > 1.00005 is false, while "" parses to 0.0
            // and clears them.
            if (value <= 0.0001 || minWeight > value + 0.0001) {
                extractQuantities.clear()
            }
        }
    }

    fun adjustExtract(delta: Double) {
        // The stepped result is sent back through updateExtract, so it gets the same input check
        // and quantity clearing as typed text.
        updateExtract(adjustMetalExchangeWeight(selectedWeight, delta, maxWeight))
    }

    // The top bar receives the entry type rather than selectedTab; zero contentWindowInsets means
    // innerPadding covers only the bars.
    Scaffold(
        topBar = {
            MetalExchangeTopBar(
                type = type,
                coin = coin,
                tabLabels = tabLabels,
                onBack = onBack
            )
        },
        bottomBar = {
            MetalExchangeBottomBar(
                state = agreementState,
                agreed = agreed,
                onAgreedChange = { agreed = it },
                onSubmitAttemptedChange = { submitAttempted = it },
                extractQuantities = extractQuantities,
                remark = remark,
                selectedTab = selectedTab,
                tabs = tabs,
                selectedWeight = selectedWeight,
                isLoading = isLoading,
                isSubmitting = isSubmitting,
                isGoldBarOnly = isGoldBarOnly,
                onLoadAgreement = onLoadAgreement,
                onBottomAction = onBottomAction,
                onConfirm = onConfirm,
                onErrorMessageChange = { errorMessage = it }
            )
        },
        containerColor = wPageBg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        MetalExchangeContent(
            tabs = tabs,
            selectedTab = selectedTab,
            onSelectedTabChange = { selectedTab = it },
            inventoryWeight = inventoryWeight,
            maxWeight = maxWeight,
            unit = unit,
            isGoldBarOnly = isGoldBarOnly,
            inventoryItems = inventoryItems,
            enabledTabs = enabledTabs,
            tabLabels = tabLabels,
            selectedTabWeight = selectedTabWeight,
            selectedWeight = selectedWeight,
            extractQuantities = extractQuantities,
            extractText = extractText,
            unitValue = unitValue,
            minWeight = minWeight,
            isLoading = isLoading,
            isSubmitting = isSubmitting,
            onInventoryClick = onInventoryClick,
            remark = remark,
            onRemarkChange = {
                if (it.length <= 200) {
                    // An edit that would exceed 200 characters, such as a long paste, is dropped
                    // whole, not truncated.
                    remark = it
                }
            },
            onWeightChange = { raw -> updateExtract(raw) },
            onDecreaseExtract = {
                adjustExtract(-10.0)
            },
            onIncreaseExtract = {
                adjustExtract(10.0)
            },
            paddingValues = innerPadding
        )
    }


}

/**
 * Stateless form body: it renders from the values it is given and reports every change through
 * callbacks.
 */
@Composable
private fun MetalExchangeContent(
    tabs: List<ExchangeTab>,
    selectedTab: Int,
    onSelectedTabChange: (Int) -> Unit,
    inventoryWeight: Double,
    maxWeight: Double,
    unit: Double,
    isGoldBarOnly: Boolean,
    inventoryItems: List<InventoryItem>,
    enabledTabs: Set<Int>,
    tabLabels: Map<Int, String>,
    selectedTabWeight: Double,
    selectedWeight: Double,
    extractQuantities: MutableMap<Long, Int>,
    extractText: String,
    unitValue: Double,
    minWeight: Double,
    isLoading: Boolean,
    isSubmitting: Boolean,
    paddingValues: PaddingValues,
    onInventoryClick: () -> Unit,
    remark: String,
    onWeightChange: (String) -> Unit,
    onDecreaseExtract: () -> Unit,
    onIncreaseExtract: () -> Unit,
    onRemarkChange: (String) -> Unit
) {
    // The tab row sits outside the scrolling column, so it stays visible while the form scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .background(wPageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Switching tabs changes only selectedTab; the entered weight and quantities are kept.
        ExchangeTabs(tabs, selectedTab) { onSelectedTabChange(it) }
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
            // Both checks use the 0.0001 margin: with maxWeight 50.0 and a weight of 49.99995,
            // 50.00005 < 50.0 is false, so increase is disabled.
            WithdrawWeightSection(
                inventoryWeight = inventoryWeight,
                maxWeight = maxWeight,
                unit = unit,
                isLoading = isLoading,
                isSubmitting = isSubmitting,
                unitValue = unitValue,
                isGoldBarOnly = isGoldBarOnly,
                extractText = extractText,
                canDecrease = selectedWeight > 0.0001,
                canIncrease = 0.0001 + selectedWeight < maxWeight,
                onWeightChange = onWeightChange,
                onDecreaseExtract = onDecreaseExtract,
                onIncreaseExtract = onIncreaseExtract


            )
            // The section is enabled only for tabs listed in enabledTabs, and currentTabLabel is
            // null when selectedTab has no entry in tabLabels.
            InventorySection(
                inventoryItems = inventoryItems,
                inventoryWeight = inventoryWeight,
                selectedTab = selectedTab,
                currentTabLabel = tabLabels[selectedTab],
                selectedTabWeight = selectedTabWeight,
                extractQuantities = extractQuantities,
                selectedWeight = selectedWeight,
                minWeight = minWeight,
                sectionEnabled = enabledTabs.contains(selectedTab),
                isLoading = isLoading,
                isSubmitting = isSubmitting,
                isGoldBarOnly = isGoldBarOnly,
                onInventoryClick = onInventoryClick
            )
            RemarkSection(remark, onRemarkChange)
        }
    }
}

/**
 * Decides the outcome of footer clicks and reports it only through callbacks; it holds no state of
 * its own.
 */
@Composable
private fun MetalExchangeBottomBar(
    state: MetalExchangeAgreementState,
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onSubmitAttemptedChange: (Boolean) -> Unit,
    extractQuantities: MutableMap<Long, Int>,
    remark: String,
    selectedTab: Int,
    tabs: List<ExchangeTab>,
    selectedWeight: Double,
    isLoading: Boolean,
    isSubmitting: Boolean,
    isGoldBarOnly: Boolean,
    onLoadAgreement: () -> Unit,
    onBottomAction: () -> Unit,
    onConfirm: (Int, Double, String, Map<Long, Int>) -> Unit,
    onErrorMessageChange: (String) -> Unit
) {
    ExchangeFooter(
        agreed = agreed,
        onAgreeClick = {
            when {
                // When the agreement is not ready yet, ticking does not set consent; it marks the
                // attempt and requests the agreement unless a load is already running, which
                // avoids duplicate requests.
                agreed -> onAgreedChange(false)
                state.isReady -> onAgreedChange(true)
                else -> {
                    onSubmitAttemptedChange(true)
                    if (!state.loading) {
                        onLoadAgreement()
                    }
                }
            }
        },
        onViewRuleClick = {
            onSubmitAttemptedChange(true)
            if (!state.isReady && !state.loading) {
                // Viewing the rules loads the agreement only when it is neither ready nor loading.
                onLoadAgreement()
            }
        },
        onBottomActionClick = onBottomAction,
        onSubmitClick = {
            val quantities = extractQuantities.filter { it.value > 0 }.toMap()
            when {
                // Checks run in order, so a missing agreement is reported before missing consent.
                // The zero-free copy of the quantities made above is what onConfirm receives,
                // together with selectedTab rather than the entry type.
                !state.isReady -> {
                    onErrorMessageChange(state.unavailableMessage)
                    onSubmitAttemptedChange(true)
                    if (!state.loading) {
                        onLoadAgreement()
                    }
                }
                !agreed -> onErrorMessageChange("请阅读并同意提货协议")
                // Taps during loading or submitting get the same weight message, so onConfirm
                // cannot run again while a submission is in progress.
                isLoading || isSubmitting || selectedWeight <= 0.0 -> onErrorMessageChange("请输入有效克重")
                // In gold-bar-only mode, confirming also requires isGoldBarOnlySelectionComplete
                // to accept the weight and positive quantities.
                isGoldBarOnly &&
                    !isGoldBarOnlySelectionComplete(selectedWeight, quantities, tabs) -> {
                    onErrorMessageChange("只能提金条，不能提板料")
                }
                else -> onConfirm(selectedTab, selectedWeight, remark, quantities)
            }
        }
    )
}
