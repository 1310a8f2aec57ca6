/*
 * Declares the intents the deduction-record view model handles; each is a stateless singleton.
 */
package com.garderex.userapp.feature.beimall

import com.garderex.userapp.core.mvi.UiEvent

/**
 * User intents for the deduction-record list.
 */
sealed interface BeiMallDeductionRecordsEvent : UiEvent {
    /**
     * Only the first Load fetches; later ones are ignored.
     */
    data object Load : BeiMallDeductionRecordsEvent
    data object Retry : BeiMallDeductionRecordsEvent
    data object Refresh : BeiMallDeductionRecordsEvent
    data object LoadMore : BeiMallDeductionRecordsEvent
}
