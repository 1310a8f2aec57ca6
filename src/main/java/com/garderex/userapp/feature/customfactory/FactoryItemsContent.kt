/*
 * Renders one lazy-list item as a product grid row, treating each element of items as a row of
 * FactoryProductUi.
 */
package com.garderex.userapp.feature.customfactory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class FactoryItemsContent(
    private val items: List<Any>,
    private val viewModel: CustomFactoryViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) = with(scope) {
        @Suppress("UNCHECKED_CAST")
        val row = items[index] as List<FactoryProductUi>
        // Remembered per view model, so the row gets the same click lambda across recompositions;
        // a click sends OpenProduct with the product id.
        val openProduct = remember(viewModel) {
            { productId: Long -> viewModel.sendEvent(CustomFactoryEvent.OpenProduct(productId)) }
        }
        FactoryProductGridRow(
            row = row,
            onOpenProduct = openProduct,
        )
    }
}
