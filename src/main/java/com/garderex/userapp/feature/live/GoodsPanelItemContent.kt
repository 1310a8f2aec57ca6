/*
 * Renders one goods row in a lazy list from its index. It passes the panel's view and trade flags
 * and the buy and detail callbacks straight through to GoodsRow.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.LiveGoods

private class GoodsPanelItemContent(
    private val items: List<LiveGoods>,
    private val viewEnabled: Boolean,
    private val tradeEnabled: Boolean,
    private val onBuy: (LiveGoods) -> Unit,
    private val onOpenDetail: (LiveGoods) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val goods = items[index]
        // GoodsRow receives a 1-based position, so list index 0 is shown as row 1.
        GoodsRow(
            index = index + 1,
            goods = goods,
            viewEnabled = viewEnabled,
            tradeEnabled = tradeEnabled,
            onBuy = onBuy,
            onOpenDetail = onOpenDetail,
        )
    }
}
