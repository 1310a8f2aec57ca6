/*
 * Holds the flash-sale detail screen's immutable state: the loaded product, the spec-sheet
 * selection, quantity, balance and top-up progress. The selected variant is a comma-joined key of
 * per-dimension values. selectedDimensions splits that key back apart, and isBalanceInsufficient
 * checks the chosen variant's weight against the balance.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.FlashSaleAttrValue
import com.garderex.userapp.domain.model.FlashSaleProduct
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmation

data class FlashSaleDetailState(
    val product: FlashSaleProduct? = null,
    val isLoading: Boolean = false,
    val error: String? = null,

    // Spec sheet
    val showSpecSheet: Boolean = false,
    val selectedAttrKey: String = "",
    val selectedAttrValue: FlashSaleAttrValue? = null,
    val cartNum: Int = 1,
    val accountBalance: Double = 0.0,

    // UI loading flags
    val isPreOrdering: Boolean = false,
    val isAddingToCart: Boolean = false,

    // Action chosen for the spec sheet
    val specAction: FlashSaleDetailAction = FlashSaleDetailAction.BuyNow,

    // Material top-up
    val topUpConfirmation: MaterialTopUpConfirmation? = null,
    val isToppingUp: Boolean = false,
) : UiState {

    /**
     * Maps each dimension index to its chosen value and skips blank slots; e.g. "Red,,L" gives
     * {0=Red, 2=L}, and a blank key gives an empty map.
     */
    val selectedDimensions: Map<Int, String>
        get() = if (selectedAttrKey.isBlank()) emptyMap()
                else selectedAttrKey.split(",")
                    .mapIndexedNotNull { i, v -> if (v.isNotBlank()) i to v else null }
                    .toMap()

    fun isBalanceInsufficient(): Boolean {
        val p = product ?: return false
        // Products with goldsType 0 are never reported short; otherwise weight times cartNum must
        // not exceed the balance, e.g. 2.5 × 3 = 7.5 against 7.0 is insufficient.
        if (p.goldsType == 0) return false
        // With no selected value the weight counts as zero, so the check passes.
        val weight = (selectedAttrValue?.weight ?: 0.0) * cartNum
        return accountBalance < weight
    }
}
