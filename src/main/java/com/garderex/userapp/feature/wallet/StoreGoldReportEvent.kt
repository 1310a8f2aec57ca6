/*
 * User actions on the report screen: confirm the report, close or confirm the payment popup, and
 * open or close an image preview.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEvent

sealed interface StoreGoldReportEvent : UiEvent {
    data object ConfirmReport : StoreGoldReportEvent
    data object DismissPaymentPopup : StoreGoldReportEvent
    data object ConfirmPayment : StoreGoldReportEvent
    data class PreviewImage(val index: Int) : StoreGoldReportEvent
    data object DismissImagePreview : StoreGoldReportEvent
}
