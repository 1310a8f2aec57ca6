/*
 * Turns one-off live room effects into navigation callbacks supplied by the host screen. Each
 * emitted effect is matched by type, and its fields are passed to the matching callback; a like
 * animation is ignored here. Material payment is the one case that loops back: the top-up callback
 * receives a balance handler that sends a refresh event to the view model.
 */
package com.garderex.userapp.ui.live

import com.garderex.userapp.feature.live.LiveRoomEffect
import com.garderex.userapp.feature.live.LiveRoomEvent
import com.garderex.userapp.feature.live.LiveRoomViewModel
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds only callbacks and the view model; nothing is kept between emissions, so each effect is
 * handled on its own.
 */
internal class LiveRoomEffectCollector(
    val onOpenAnchorProfile: Function1<Long, Unit>,
    val onOpenProductDetail: Function4<Long, Long, Long, String, Unit>,
    val onOpenMallOrders: Function0<Unit>,
    val onOpenGoldBarMall: Function0<Unit>,
    val onOpenCart: Function2<Long, Long, Unit>,
    val onOpenOrderConfirm: Function3<String, Long, Long, Unit>,
    val onMaterialTopUpSuccess: Function2<MaterialTopUpCheckout, Function1<Double, Unit>, Unit>,
    val onRequireRealName: Function0<Unit>,
    val onOpenCustomerService: Function0<Unit>,
    val vm: LiveRoomViewModel,
) : FlowCollector<LiveRoomEffect> {
    /**
     * Callbacks are plain functions called directly in the collecting coroutine; argument order
     * follows their types, e.g. product detail gets product id, room id, session id, then action.
     */
    override suspend fun emit(value: LiveRoomEffect) {
        when (value) {
            is LiveRoomEffect.PlayLikeAnimation -> Unit
            is LiveRoomEffect.NavigateToAnchorProfile -> onOpenAnchorProfile(value.userId)
            is LiveRoomEffect.NavigateToProductDetail ->
                onOpenProductDetail(
                    value.storeProductId,
                    value.liveRoomId,
                    value.liveSessionId,
                    value.action,
                )
            is LiveRoomEffect.NavigateToMallOrders -> onOpenMallOrders()
            // Compared by equality with a single instance, unlike the type checks around it.
            LiveRoomEffect.NavigateToGoldBarMall -> onOpenGoldBarMall()
            is LiveRoomEffect.NavigateToCart ->
                onOpenCart(value.liveRoomId, value.liveSessionId)
            is LiveRoomEffect.NavigateToOrderConfirm ->
                onOpenOrderConfirm(
                    value.preOrderNo,
                    value.liveRoomId,
                    value.liveSessionId,
                )
            is LiveRoomEffect.NavigateToMaterialPayment ->
                // After a successful top-up, report the new balance for the paid metal type.
                onMaterialTopUpSuccess(value.checkout) { balance ->
                    vm.sendEvent(
                        LiveRoomEvent.MaterialBalanceRefreshed(value.checkout.metalType, balance),
                    )
                }
            LiveRoomEffect.NavigateToIdentityVerification -> onRequireRealName()
            is LiveRoomEffect.NavigateToCustomerService -> onOpenCustomerService()
        }
    }
}
