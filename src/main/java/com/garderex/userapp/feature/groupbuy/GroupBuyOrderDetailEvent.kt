/*
 * Events for the order detail screen: loading, the primary button, and showing or hiding the
 * weights.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GroupBuyOrderDetailEvent : UiEvent {
    data object Load : GroupBuyOrderDetailEvent

    /** 主按钮操作 */
    data object PrimaryAction : GroupBuyOrderDetailEvent

    data object ShowWeights : GroupBuyOrderDetailEvent
    data object HideWeights : GroupBuyOrderDetailEvent
}
