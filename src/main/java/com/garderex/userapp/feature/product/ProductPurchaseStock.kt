/*
 * Stock a purchase may draw on: the selected spec's own stock, else the product's; a product that
 * reports no stock figure is not limited by it.
 */
package com.garderex.userapp.feature.product

import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductAttrValue

fun selectedPurchaseStock(product: Product, selectedAttrValue: ProductAttrValue?): Int =
    selectedAttrValue?.stock ?: product.stock ?: Int.MAX_VALUE

fun hasSufficientPurchaseStock(product: Product, selectedAttrValue: ProductAttrValue?, quantity: Int): Boolean =
    selectedPurchaseStock(product, selectedAttrValue) >= quantity
