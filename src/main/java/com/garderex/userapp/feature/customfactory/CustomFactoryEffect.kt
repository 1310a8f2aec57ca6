package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.mvi.UiEffect

/** 定制工厂产品详情页一次性副作用。 */
sealed interface CustomFactoryEffect : UiEffect {
    /** 显示错误消息。 */
    data class ShowError(val message: String) : CustomFactoryEffect
    /** 导航到订单列表页。 */
    data object NavigateToOrders : CustomFactoryEffect
    /** 导航到产品详情页。 */
    data class NavigateToProduct(val productId: Long) : CustomFactoryEffect
}
