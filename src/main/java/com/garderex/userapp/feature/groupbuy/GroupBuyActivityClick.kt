/*
 * Click handler passing the bound activity's id to onActivity; the id is read when clicked.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.domain.model.GroupBuyV1Activity

private class GroupBuyActivityClick(
    private val onActivity: (Long) -> Unit,
    private val activity: GroupBuyV1Activity,
) : () -> Unit {
    override fun invoke() {
        onActivity(activity.id)
    }
}
