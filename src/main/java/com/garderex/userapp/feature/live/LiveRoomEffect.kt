/*
 * One-off effects the live room emits for navigation and the like animation. They sit apart from
 * the room's state. Most navigation targets carry liveRoomId and liveSessionId alongside their own
 * key.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

sealed interface LiveRoomEffect : UiEffect {
    data object NavigateToCustomerService : LiveRoomEffect
    /**
     * The action field is "view" unless the caller passes another value.
     */
    data class NavigateToProductDetail(val storeProductId: Long, val liveRoomId: Long, val liveSessionId: Long, val action: String = "view") : LiveRoomEffect
    data class NavigateToCart(val liveRoomId: Long, val liveSessionId: Long) : LiveRoomEffect
    data class NavigateToOrderConfirm(val preOrderNo: String, val liveRoomId: Long, val liveSessionId: Long) : LiveRoomEffect
    data object NavigateToGoldBarMall : LiveRoomEffect
    /**
     * Passes the whole checkout object instead of ids.
     */
    data class NavigateToMaterialPayment(val checkout: MaterialTopUpCheckout) : LiveRoomEffect
    data object NavigateToMallOrders : LiveRoomEffect
    data class NavigateToAnchorProfile(val userId: Long) : LiveRoomEffect
    data object NavigateToIdentityVerification : LiveRoomEffect
    data object PlayLikeAnimation : LiveRoomEffect
}
