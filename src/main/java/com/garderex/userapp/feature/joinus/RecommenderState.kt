/*
 * Immutable screen state implementing UiState: the dashboard, user profile and open popup, three
 * record lists, a withdraw amount held as raw text, and two overlay panels that each track
 * visible, loading, content and error. New states come from copy with changed fields.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.PromoterDashboard
import com.garderex.userapp.domain.model.PromoterIncome
import com.garderex.userapp.domain.model.PromoterInvite
import com.garderex.userapp.domain.model.PromoterWithdrawRecord
import com.garderex.userapp.domain.model.User

/**
 * The three lists share one set of paging fields. Defaults are page 0, more pages expected, no
 * errors, and no panel shown.
 */
data class RecommenderState(
    val dashboard: PromoterDashboard = PromoterDashboard(),
    val loading: Boolean = false,
    val profile: User? = null,
    val popup: RecommendPopup = RecommendPopup.NONE,
    val invites: List<PromoterInvite> = emptyList(),
    val incomes: List<PromoterIncome> = emptyList(),
    val withdrawRecords: List<PromoterWithdrawRecord> = emptyList(),
    val listLoading: Boolean = false,
    val listRefreshing: Boolean = false,
    val listPage: Int = 0,
    val listHasMore: Boolean = true,
    val listLoadingMore: Boolean = false,
    val listError: String? = null,
    val listLoadMoreError: String? = null,
    val withdrawAmount: String = "",
    // 推荐官引导
    val guideVisible: Boolean = false,
    val guideLoading: Boolean = false,
    val guideContent: String = "",
    val guideError: String? = null,
    // 分享协议
    val shareAgreementVisible: Boolean = false,
    val shareAgreementLoading: Boolean = false,
    val shareAgreementContent: String = "",
    val shareAgreementError: String? = null,
) : UiState
