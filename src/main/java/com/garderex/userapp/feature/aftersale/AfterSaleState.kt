/*
 * Holds the screen state for after-sale work: order and after-sale record lists with paging and
 * loading flags, the refund application form inputs, and submission and error status.
 */
package com.garderex.userapp.feature.aftersale

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.ItemAfterSaleRecord
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.RefundApplyInfo

/**
 * The default selectedReasonIndex of -1 means no preset reason is chosen, so reasonText falls back
 * to customReason. For example, with reasons ["A","B"], index 1 gives "B", while index 2 gives
 * customReason.
 */
data class AfterSaleState(
    /** 商城类型 */
    val mallType: Int = 0,
    val orders: List<Order> = emptyList(),
    /** 售后列表条目 */
    val itemAfterSales: List<ItemAfterSaleRecord> = emptyList(),
    val selectedTab: Int = 0,
    /** 分页页码 */
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val loadMoreError: String? = null,
    val applyInfo: RefundApplyInfo? = null,
    val reasons: List<String> = emptyList(),
    val selectedReasonIndex: Int = -1,
    val customReason: String = "",
    val expressNo: String = "",
    val explain: String = "",
    val submitting: Boolean = false,
    val error: String? = null,
) : UiState {
    /** 选中的原因，未选中时使用自定义原因 */
    val reasonText: String
        get() = reasons.getOrNull(selectedReasonIndex) ?: customReason
}
