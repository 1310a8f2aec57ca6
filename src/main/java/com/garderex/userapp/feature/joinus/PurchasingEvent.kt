/*
 * Sealed set of user actions on the purchasing screen, each a UiEvent; because the interface is
 * sealed, a when over it can cover every action without an else branch.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiEvent

sealed interface PurchasingEvent : UiEvent {
    data object Load : PurchasingEvent
    data object EditApplication : PurchasingEvent
    data class ApplyReasonChanged(val value: String) : PurchasingEvent
    data object SubmitApplication : PurchasingEvent
    data object OpenIncomeDetail : PurchasingEvent
    data object CloseIncomeDetail : PurchasingEvent
    data object RefreshIncomeDetail : PurchasingEvent
    data object LoadMoreIncomeDetail : PurchasingEvent
}
