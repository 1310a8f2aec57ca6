/*
 * Holds one immutable snapshot of the wallet operations screen as a UiState data class. Balances,
 * fees, minimums and inventory are keyed by an Int code, while prices and recycle benefits use
 * String keys. Each pending transfer, reservation or sale stays null until one is started, and
 * because this is a data class, changes are made with copy, so every update yields a new state.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiState

/**
 * The defaults describe the first frame: loading is true and inventoryLoadingByCode already holds
 * codes 1, 2 and 3, so those inventories count as loading until each code is removed from the set.
 */
data class MaterialOperationsState(
    val loading: Boolean = true,
    val submitting: Boolean = false,
    val balancesByCode: Map<Int, Double> = emptyMap(),
    val pricesByKey: Map<String, Double> = emptyMap(),
    val recycleBenefitsByKey: Map<String, Double> = emptyMap(),
    val feePerGramByCode: Map<Int, Double> = emptyMap(),
    val minimumWithdrawalByCode: Map<Int, Double> = emptyMap(),
    val minimumRecycleByCode: Map<Int, Double> = emptyMap(),
    val inventoryByCode: Map<Int, List<GoldBarInventoryItem>> = emptyMap(),
    val inventoryLoadingByCode: Set<Int> = setOf(1, 2, 3),
    val inventoryErrorByCode: Map<Int, String> = emptyMap(),
    val plateExchangeGoldBarOnlyEnabled: Boolean = false,
    val plateExchangePolicyLoaded: Boolean = false,
    val pendingTransfer: PendingMaterialTransfer? = null,
    val showTransferPassword: Boolean = false,
    val eSignAgreementByCode: Map<Int, Long> = emptyMap(),
    val pendingReservation: PendingMaterialReservation? = null,
    val availableReservationDates: List<String> = emptyList(),
    val sellAgreementContent: String = "",
    val sellAgreementLoading: Boolean = false,
    val sellAgreementError: String? = null,
    val pickupAgreement: MetalExchangeAgreementState = MetalExchangeAgreementState(),
    val pendingSale: PendingMaterialSale? = null,
    val showSellPassword: Boolean = false
) : UiState
