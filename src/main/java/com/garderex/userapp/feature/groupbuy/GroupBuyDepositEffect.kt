/*
 * Defines the one-off actions the deposit screen carries out: going to orders, going back, or
 * showing a message.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GroupBuyDepositEffect : UiEffect {
    data object NavigateOrders : GroupBuyDepositEffect

    data object NavigateBack : GroupBuyDepositEffect

    data class ShowMessage(val message: String) : GroupBuyDepositEffect
}
