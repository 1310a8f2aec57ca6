/*
 * Holds one group-buy order with money and weight kept as strings, and derives display text and
 * permission checks from it. productType picks the price source and unit: a per-item group price,
 * or a locked per-gram metal price. The status label, the title and the weight are chosen by
 * ordered fallbacks. The order keeps no mutable state, so every derived property is computed again
 * on each read.
 */
package com.garderex.userapp.domain.model

data class GroupBuyV1Order(
    val no: String,
    val title: String,
    val image: String,
    val status: String,
    val statusName: String,
    val quantity: Int,
    val weight: String,
    val totalWeight: String,
    val amount: String,
    val deposit: String,
    val finalDue: String,
    val deadline: String,
    val version: Int,
    val actions: List<String>,
    val deliveryType: Int?,
    val receiver: String,
    val address: String,
    val pickupDate: String,
    val pickupCode: String,
    val tracking: String,
    val pendingPayment: String,
    val closeRemark: String = "",
    val closeReason: String = "",
    val pendingSelection: GroupBuyV1Selection? = null,
    val pendingPrice: GroupBuyV1Price? = null,
    val depositDisposition: String = "",
    val shippingFee: String = "",
    val depositPaid: String = "",
    val finalPaid: String = "",
    val fulfillmentSelection: GroupBuyV1Selection? = null,
    val activityId: Long = 0,
    val productName: String = "",
    val specName: String = "",
    val metalCode: String = "AU",
    val lockedGoldPrice: String = "",
    val unitDeposit: String = "",
    val actualTotalWeight: String = "",
    val createTime: String = "",
    val serverTime: String = "",
    val finalPaymentDeadline: String = "",
    val productType: String = "METAL",
    val originalPrice: String = "",
    val groupPrice: String = "",
    val paymentSceneKey: String = "",
    val trackingNumber: String = "",
    val shippingOptionName: String = ""
) {
    val normalProduct: Boolean get() = productType == "NORMAL"
    // NORMAL products get the group-price label. Otherwise metalCode AG gets the fixed-silver
    // label, and any other code, including the default AU, gets the fixed-gold label.
    val priceLabel: String get() = if (normalProduct) "团购价" else if (metalCode == "AG") "固定银价" else "固定金价"
    val priceUnit: String get() = if (normalProduct) "/件" else "/克"
    val salePrice: String get() = if (normalProduct) groupPrice else lockedGoldPrice
    // A blank finalPaymentDeadline selects the deposit-order title, and any other value selects
    // the final-payment title.
    val detailTitle: String get() = if (finalPaymentDeadline.isBlank()) "买金团购定金订单" else "买金团购尾款订单"
    val knownStatus: Boolean get() = status in GROUP_BUY_ORDER_STATUSES
    // An action is allowed only when the status and every listed action are recognised.
    fun can(action: String): Boolean = knownStatus && actions.all { it in GROUP_BUY_ORDER_ACTIONS } && action in actions
    // Branch order sets precedence. The USER_EXIT_PENDING close reason beats every status, the
    // review and closed statuses beat the server's statusName, and a non-blank statusName beats
    // the local fallbacks, so WAIT_SHIP with statusName "X" shows "X".
    val displayStatus: String get() = when {
        closeReason == "USER_EXIT_PENDING" -> "退出处理中"
        status == "EXIT_REVIEW_PENDING" -> "退团审核中"
        status == "SETTLEMENT_PENDING" -> "待审核"
        status in listOf("CANCELLED", "REFUND_PENDING", "REFUNDED") -> "已关闭"
        statusName.isNotBlank() -> statusName
        status == "WAIT_PICKUP" -> "待自提"
        status == "WAIT_SHIP" -> "待发货"
        status == "WAIT_RECEIVE" -> "待收货"
        status == "COMPLETED" -> "已完成"
        status == "DEPOSIT_PENDING" -> "待付定金"
        status == "GROUPING" -> "拼团中"
        status == "FINAL_PAYMENT_PENDING" -> "待支付尾款"
        status == "FULFILLMENT_PENDING" -> "待选择履约方式"
        status == "SHIPPING_PAYMENT_PENDING" -> "待支付快递费"
        else -> "订单处理中"
    }
    // An empty or unrecognised disposition falls through to a generic label that points to the
    // order details.
    val depositDispositionName: String get() = when (depositDisposition) {
        "REFUND_PENDING" -> "退款处理中"
        "UNPAID" -> "未支付"
        "PAID_UNAPPLIED" -> "已支付定金"
        "APPLIED" -> "定金已抵扣"
        "REFUNDED" -> "定金已退回"
        "RETAINED" -> "定金不退"
        else -> "定金状态以订单详情为准"
    }
    // A whitespace-only value also counts as blank, so "", " " and "5" yields "5".
    val fulfillmentWeight: String get() = actualTotalWeight.ifBlank { totalWeight.ifBlank { weight } }
}
