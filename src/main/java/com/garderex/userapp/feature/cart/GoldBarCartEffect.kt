/*
 * One-shot cart effects: a price lock that succeeded and carries its order number, or a message to
 * show as a toast.
 */
package com.garderex.userapp.feature.cart

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GoldBarCartEffect : UiEffect {
    /** 锁价成功 */
    data class LockPriceSuccess(val orderNo: String) : GoldBarCartEffect
    data class ShowToast(val message: String) : GoldBarCartEffect
}
