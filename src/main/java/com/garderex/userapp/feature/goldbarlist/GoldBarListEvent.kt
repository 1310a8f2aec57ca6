/*
 * Lists the actions the gold bar list screen sends to its view model, from loading and refreshing
 * to choosing a category and adding or buying a product.
 */
package com.garderex.userapp.feature.goldbarlist

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.GoldBarProduct

sealed interface GoldBarListEvent : UiEvent {
    data object Load                       : GoldBarListEvent
    data object Refresh                    : GoldBarListEvent
    data class  SelectCategory(val categoryId: Long) : GoldBarListEvent
    data class  AddToCart(val product: GoldBarProduct) : GoldBarListEvent
    data class  BuyNow(val product: GoldBarProduct)    : GoldBarListEvent
}
