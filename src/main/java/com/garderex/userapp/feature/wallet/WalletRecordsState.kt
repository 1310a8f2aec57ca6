/*
 * Holds the immutable screen state for paged wallet records: the chosen tab, the records loaded so
 * far, the last loaded page, whether more pages exist, three separate loading flags and two error
 * slots.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.WalletActivityRecord
import com.garderex.userapp.domain.model.WalletRecordTab

data class WalletRecordsState(
    val selectedTab: WalletRecordTab = WalletRecordTab.TRANSACTION,
    val records: List<WalletActivityRecord> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = true,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null
) : UiState
