/*
 * Holds a group-buy activity: price text, sales, capacity, time window and spec options.
 */
package com.garderex.userapp.domain.model

data class GroupBuyActivity(
    val id: Long,
    val title: String,
    val images: List<String>,
    val priceYuan: String,
    val sales: Int,
    val people: Int,
    val startTimeMs: Long,
    val stopTimeMs: Long,
    val status: GroupBuyActivityStatus,
    val statusName: String,
    val specs: List<GroupBuySpecOption>,
) {
    val isActive: Boolean get() = status == GroupBuyActivityStatus.ACTIVE
    /**
     * People of zero or less means no cap, so it is never full.
     */
    val isFull: Boolean get() = people > 0 && sales >= people
}
