/*
 * Holds one after-sale request with its detail lines; money and weight stay as strings, while
 * integral refunds and source default to zero and empty.
 */
package com.garderex.userapp.domain.model

data class ItemAfterSaleRecord(
    val id: Long,
    val afterSaleNo: String,
    val orderNo: String,
    val processStatus: Int,
    val totalQty: Int,
    val estimatedRefundYuan: String,
    val refundYuan: String,
    val returnWeight: String,
    val reason: String,
    val remark: String,
    val rejectReason: String,
    val closeReason: String,
    val createdAt: String,
    val details: List<ItemAfterSaleDetail>,
    val estimatedRefundIntegral: Int = 0,
    val refundIntegral: Int = 0,
    val source: String = ""
) {
    /**
     * Codes 0 to 5 get fixed labels; any other code, such as 7, gets the generic in-progress
     * label.
     */
    val statusText: String
        get() = when (processStatus) {
            0 -> "待审核"
            1 -> "待寄回"
            2 -> "处理中"
            3 -> "售后完成"
            4 -> "已拒绝"
            5 -> "已关闭"
            else -> "售后处理中"
        }
}
