package com.garderex.userapp.feature.autosell

import com.garderex.userapp.core.mvi.UiEvent

/**
 * 自动提金页面的交互事件集合。
 */
sealed interface AutoSellEvent : UiEvent {
    /**
     * 首次加载。
     */
    data object Load : AutoSellEvent // Initial load trigger.

    /**
     * 下拉刷新。
     */
    data object Refresh : AutoSellEvent // Pull-to-refresh trigger.

    /**
     * 加载下一页列表。
     */
    data object LoadMore : AutoSellEvent // Pagination trigger.

    /**
     * 切换当前金属类型。
     */
    data class SelectMetal(val index: Int) : AutoSellEvent // Change active metal.

    /**
     * 提交价格与克重。
     */
    data class Submit(val price: String, val weight: String) : AutoSellEvent // Submit form.

    /**
     * 撤销一笔委托。
     */
    data class Cancel(val id: Long) : AutoSellEvent // Cancel selected order.
}
