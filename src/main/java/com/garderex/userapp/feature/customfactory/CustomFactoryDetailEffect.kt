/*
 * Defines the one-off UiEffect events the custom factory detail screen can emit, each carrying
 * only the data its handler needs, such as an error message, an order number or a checkout.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

sealed interface CustomFactoryDetailEffect : UiEffect {
    data class ShowError(val message: String) : CustomFactoryDetailEffect

    data class OrderCreated(val orderNo: String) : CustomFactoryDetailEffect

    data class NavigateToMaterialPayment(val checkout: MaterialTopUpCheckout) : CustomFactoryDetailEffect

    /**
     * Declared as a data object because it carries no payload, so every emission is the same
     * single instance.
     */
    data object NavigateToRealName : CustomFactoryDetailEffect
}
