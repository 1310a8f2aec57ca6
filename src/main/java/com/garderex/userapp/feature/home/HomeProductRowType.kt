/*
 * Returns one fixed content type for every row index, so all product rows count as one kind.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.domain.model.HomeProduct

private class HomeProductRowType(
    private val items: List<List<HomeProduct>>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        val item = items[p1]
                return "home_product_row"
                        }
}
