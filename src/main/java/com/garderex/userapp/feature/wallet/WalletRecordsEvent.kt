/*
 * Inputs of the wallet and stock records list: the first load with its tab, a tab switch, pull to
 * refresh, the next page and a retry after a failed first page.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.WalletRecordTab

sealed interface WalletRecordsEvent : UiEvent {
    data class Load(val initialTab: WalletRecordTab) : WalletRecordsEvent
    data class SelectTab(val tab: WalletRecordTab) : WalletRecordsEvent
    data object Refresh : WalletRecordsEvent
    data object LoadMore : WalletRecordsEvent
    data object Retry : WalletRecordsEvent
}
