package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEffect

/**
 * Screen events that are delivered once rather than held in state; OpenMaterialDetails carries an
 * id together with an isStorage flag, so one effect covers both the storage and the material id
 * kinds.
 */
sealed interface WalletRecordsEffect : UiEffect {
    object OpenCapitalDetails : WalletRecordsEffect
    object OpenRecharge : WalletRecordsEffect
    data class OpenMaterialDetails(
        val id: Int,
        val isStorage: Boolean
    ) : WalletRecordsEffect
    data object LoadMoreRejectedByInput : WalletRecordsEffect
    data class ShowMessage(val message: String) : WalletRecordsEffect
}
