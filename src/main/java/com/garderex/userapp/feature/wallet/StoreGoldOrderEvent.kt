/*
 * Models the user actions for a paged, tabbed list of PostalDepositOrder items as UiEvent values,
 * covering loading, paging, tab choice, filtered reloads and per-order taps.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.PostalDepositOrder

/**
 * Being sealed, a when over these events can be exhaustive, so adding a case makes every such when
 * fail to compile until it handles the new case.
 */
sealed interface StoreGoldOrderEvent : UiEvent {
    /** 加载 */
    data object Load : StoreGoldOrderEvent
    /** 加载更多 */
    data object LoadMore : StoreGoldOrderEvent
    /** 选中 Tab */
    data class TabSelected(val index: Int) : StoreGoldOrderEvent
    /** 刷新 */
    data object Refresh : StoreGoldOrderEvent
    /** 带指定状态重新加载 */
    data class RefreshWithFilter(val status: String) : StoreGoldOrderEvent
    /** 点击订单 */
    data class OrderClicked(val order: PostalDepositOrder) : StoreGoldOrderEvent
    /** 点击订单的刷新操作 */
    data class RefreshOrderClicked(val order: PostalDepositOrder) : StoreGoldOrderEvent
}
