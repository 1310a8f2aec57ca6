/*
 * Wraps groupBuyOrderStableId in one shared function object for use as an item key.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.domain.model.GroupBuyOrder

private object GroupBuyOrderStableIdFunction : (GroupBuyOrder) -> String {
    override fun invoke(order: GroupBuyOrder): String = groupBuyOrderStableId(order)
}
