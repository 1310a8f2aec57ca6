/*
 * Reports idle only when the state is not busy, not loading and not refreshing the list.
 */
package com.garderex.userapp.feature.groupbuy

private class GroupBuyV1IdleCheck {
    suspend operator fun invoke(state: GroupBuyV1State): Boolean {
        return !state.busy && !state.listLoading && !state.listRefreshing
    }
}
