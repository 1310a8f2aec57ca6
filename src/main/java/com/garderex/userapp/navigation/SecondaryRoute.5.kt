/*
 * Lists the destinations of a secondary navigation graph as subtypes of one sealed interface:
 * pages needing no input are data objects, and pages needing an identifier are data classes
 * carrying it. A when expression over a route must cover every subtype, and data classes compare
 * by value, so routes with equal arguments are equal.
 */
package com.garderex.userapp.navigation

// Nested route types of the secondary navigation graph, each one a destination with any
// arguments it carries.
sealed interface SecondaryRoute {

    // ── 金价模块 ──
    data object LockPrice : SecondaryRoute
    /**
     * Like the other data objects, this is a single argument-free instance whose generated
     * toString is just its name.
     */
    data object MetalExchange : SecondaryRoute

    // ── 商家模块 ──
    data class MerchantStore(val merchantId: Long) : SecondaryRoute
    // 直播间:shareCode 携带分享码
    data class LiveRoom(
        val roomId: Long,
        val expectedSessionId: Long = 0L,
        val shareCode: String = ""
    ) : SecondaryRoute
    // 直播动态时间流（传入 userId，isSelf=true 表示看自己的）
    data class LiveActivity(val userId: Long, val isSelf: Boolean = false) : SecondaryRoute

    // ── 消息模块 ──
    data object MessageLike : SecondaryRoute
    /**
     * Each message category has its own argument-free object, not one route with a category
     * parameter.
     */
    data object MessageAudit : SecondaryRoute
    data object MessageLogistics : SecondaryRoute
    data object MessageFollow : SecondaryRoute
    data object MessageComment : SecondaryRoute
    data object MessageSystem : SecondaryRoute
    data object MessageCustomer : SecondaryRoute
    data object MessageGoldAlert : SecondaryRoute

    // ── 个人中心模块 ──
    data object Membership : SecondaryRoute
    data object MembershipRenew : SecondaryRoute
    data object MerchantSettle : SecondaryRoute

    // ── 通用 ──
    data class Logistics(val orderNo: String) : SecondaryRoute
    /**
     * Unlike Logistics, this takes no order number.
     */
    data object InstantGoldOrders : SecondaryRoute

    // ── 战队邀请 ──
    data class JoinGroup(val groupId: String) : SecondaryRoute

    // ── 加入我们 ──
    data object JoinUs : SecondaryRoute

    // ── 单项售后 ──
    data class ItemAfterSaleApply(val orderId: Long) : SecondaryRoute
    /**
     * Applying takes the order's id, while viewing takes an after-sale record's id.
     */
    data class ItemAfterSaleDetail(val afterSaleId: Long) : SecondaryRoute

    // ── 内部调试页 ──
    data object InternalDebug : SecondaryRoute
}
