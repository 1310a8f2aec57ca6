/*
 * Turns overlay navigation intents into calls on callbacks the caller supplies. Order-center types
 * either open a fixed route string or store a main-tab landing request in MainLandingHolder and
 * then call openLanding. Each open helper casts the general SecondaryRoute to one subtype with an
 * unchecked `as` and builds its path through AppRoutes, so it throws ClassCastException unless it
 * gets the matching subtype. goldRate picks one of three Compose State price holders by a fineness
 * code.
 */
package com.garderex.userapp.navigation

import androidx.compose.runtime.State
import com.garderex.userapp.domain.model.GoldPrice
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.feature.main.MainLandingHolder
import com.garderex.userapp.feature.main.MainLandingRequest
import com.garderex.userapp.feature.order.OrderCenterType

/** 订单中心类型 → 打开对应路由，或切换主页签 Landing */
private fun handleOrderCenterType(
    openRoute: (String) -> Unit,
    openLanding: () -> Unit,
    type: OrderCenterType,
) {
    // The request is stored before openLanding is invoked, so it is already set when that callback
    // runs.
    fun landing(req: MainLandingRequest) {
        MainLandingHolder.set(req)
        openLanding()
    }
    // Any type not listed below, including ones added later, falls back to the HOME landing.
    when (type) {
        OrderCenterType.MALL -> landing(MainLandingRequest.SHOPPING)
        OrderCenterType.FLASH -> landing(MainLandingRequest.FLASH_SALE)
        OrderCenterType.FACTORY -> landing(MainLandingRequest.CUSTOM)
        OrderCenterType.GOLD -> openRoute("gold_bar_list")
        OrderCenterType.BEI_MALL -> openRoute("bei_mall")
        else -> landing(MainLandingRequest.HOME)
    }
}

// ── 黄金实时价格（带过期校验） ──────────────────────────
// 过期的报价视为无价格，返回 0
private fun goldRate(state9999: State<GoldPrice?>, state9995: State<GoldPrice?>, state: State<GoldPrice?>, fineness: Int): Double =
    when (fineness) {
        // A fineness of 2 reads state9999, 3 reads state9995, and anything else reads state. A
        // null price also yields 0.0. Otherwise buyPrice is divided by 100, so 56789 becomes
        // 567.89.
        2 -> state9999.value
        3 -> state9995.value
        else -> state.value
    }?.takeUnless { it.isStale }?.let { it.buyPrice.fen / 100.0 } ?: 0.0

// 当前 Session
private fun CurrentSession(state: State<Session?>): Session? = state.value

/**
 * The order number comes from the caller, while the live room and session ids come from the Cart
 * route and may be null.
 */
private fun openCartCheckout(openCheckout: (orderNo: String, liveRoomId: Long?, liveSessionId: Long?) -> Unit, route: SecondaryRoute, preOrderNo: String) {
    val r = route as SecondaryRoute.Cart
    openCheckout(preOrderNo, r.liveRoomId, r.liveSessionId)
}

private fun openVideoRoute(openRoute: (String) -> Unit, route: SecondaryRoute) {
    val r = route as SecondaryRoute.Video
    openRoute(AppRoutes.video(r.articleId, r.videoType))
}

private fun openGroupSettings(openRoute: (String) -> Unit, route: SecondaryRoute) {
    val r = route as SecondaryRoute.GroupChat
    openRoute(AppRoutes.groupSettings(r.groupId))
}

private fun openGoldBarDetail(openRoute: (String) -> Unit, route: SecondaryRoute) {
    val r = route as SecondaryRoute.GoldBarDetail
    openRoute(AppRoutes.goldBarDetail(r.productId))
}

private fun openGroupBuyDetail(openRoute: (String) -> Unit, route: SecondaryRoute) {
    val r = route as SecondaryRoute.GroupBuyDetail
    openRoute(AppRoutes.groupBuyDetail(r.activityId))
}

// 定金页沿用拼团详情路由
private fun openGroupBuyDeposit(openRoute: (String) -> Unit, route: SecondaryRoute) {
    // Only activityId is read from the deposit route.
    val r = route as SecondaryRoute.GroupBuyDeposit
    openRoute(AppRoutes.groupBuyDetail(r.activityId))
}

private fun openGroupBuyOrder(openRoute: (String) -> Unit, route: SecondaryRoute) {
    val r = route as SecondaryRoute.GroupBuyOrderDetail
    openRoute(AppRoutes.groupBuyOrder(r.orderId))
}

private fun openGroupBuyPayment(openRoute: (String) -> Unit, route: SecondaryRoute) {
    val r = route as SecondaryRoute.GroupBuyPayment
    openRoute(AppRoutes.groupBuyPayment(r.orderNo))
}

private fun openCustomFactoryDetail(openRoute: (String) -> Unit, route: SecondaryRoute) {
    val r = route as SecondaryRoute.CustomFactoryDetail
    openRoute(AppRoutes.customFactoryDetail(r.productId))
}
