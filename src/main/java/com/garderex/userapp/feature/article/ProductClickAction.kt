/*
 * Wraps one product and the event sender as a no-argument function, so a card click sends
 * ProductClicked with that product's id.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.Product

/**
 * 商品卡片点击：发送 ProductClicked 事件。
 */
internal class ProductClickAction(
    private val send: (ArticleSearchEvent) -> Unit,
    private val product: Product
) : () -> Unit {
    override fun invoke() {
        send(ArticleSearchEvent.ProductClicked(product.id))
    }
}
