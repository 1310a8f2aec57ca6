/*
 * Sealed UiEvent inputs of the group-buy detail screen: loading, opening or closing the spec
 * sheet, picking a spec, adjusting quantity and joining.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GroupBuyDetailEvent : UiEvent {
    data object Load : GroupBuyDetailEvent
    data object OpenSpecSheet : GroupBuyDetailEvent
    data object CloseSpecSheet : GroupBuyDetailEvent
    data class SelectSpec(val attrValueId: String) : GroupBuyDetailEvent
    data class ChangeQuantity(val delta: Int) : GroupBuyDetailEvent
    data object Join : GroupBuyDetailEvent
}
