/*
 * One-shot effects of the Factory order list: a toast message.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEffect

sealed interface FactoryOrderListEffect : UiEffect {
    data class ShowToast(val message: String) : FactoryOrderListEffect
}
