/*
 * Returns one fixed content type for every index, so all gold bar cards count as one kind.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.domain.model.GoldBarProduct

private class GoldBarItemType(
    private val items: List<GoldBarProduct>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        val item = items[p1]
                return "gold_bar_card"
                            }
}
