/*
 * One-shot effects of the GoldBar order list: a toast message.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GoldBarOrderListEffect : UiEffect {
    data class ShowToast(val message: String) : GoldBarOrderListEffect
}
