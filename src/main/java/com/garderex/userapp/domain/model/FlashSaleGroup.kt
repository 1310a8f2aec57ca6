/*
 * Holds one flash-sale slot: its title, status name, products and millisecond start/end bounds,
 * with totalCount defaulting to the product list size.
 */
package com.garderex.userapp.domain.model

data class FlashSaleGroup(
    val id: Long,
    val groupTitle: String,
    val groupStatusName: String,
    val startTimestamp: Long, // ms
    val endTimestamp: Long,   // ms
    val products: List<FlashSaleProduct>,
    val groupDate: String = "",
    val totalCount: Int = products.size
) {
    /**
     * id 大于 0 时直接使用 id，否则使用日期 + 标题 + 开始时间组成复合键。
     */
    fun getStableKey(): String {
        // For example, id 7 gives "id:7", while two groups with id 0 that share date, title and
        // start get equal keys.
        return if (id > 0L) {
            "id:$id"
        } else {
            "date:$groupDate|title:$groupTitle|start:$startTimestamp"
        }
    }
}
