/*
 * Immutable UiState snapshot of the purchasing screen holding the application data, the current
 * page, the apply form and the income list with its paging; any change is made by copying it with
 * new values.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.DaigouApplication
import com.garderex.userapp.domain.model.DaigouDetail
import com.garderex.userapp.domain.model.DaigouIncome

/**
 * First load, refresh and load-more each keep their own flag, and load-more keeps its own error,
 * so a failed append can be told apart from a failed first load; paging starts at 0 with more
 * assumed.
 */
data class PurchasingState(
    val detail: DaigouDetail = DaigouDetail(),
    val application: DaigouApplication = DaigouApplication(),
    val page: PurchasingPage = PurchasingPage.LOADING,
    val applyReason: String = "",
    val submitting: Boolean = false,
    val incomePopupOpen: Boolean = false,
    val incomes: List<DaigouIncome> = emptyList(),
    val incomeLoading: Boolean = false,
    val incomeRefreshing: Boolean = false,
    val incomePage: Int = 0,
    val incomeHasMore: Boolean = true,
    val incomeLoadingMore: Boolean = false,
    val incomeError: String? = null,
    val incomeLoadMoreError: String? = null,
) : UiState
