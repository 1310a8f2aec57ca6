/*
 * Lists the precision test screen's user actions: running every case, computing one custom
 * operation, editing the operands or scale, choosing an operation or rounding mode, and leaving
 * the page.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.money.DecimalOperation
import com.garderex.userapp.core.money.DecimalRounding
import com.garderex.userapp.core.mvi.UiEvent

sealed interface DecimalPrecisionTestEvent : UiEvent {
    data object RunAll : DecimalPrecisionTestEvent
    data object Calculate : DecimalPrecisionTestEvent
    /**
     * Operands and scale arrive as raw text, not numbers.
     */
    data class EditLeft(val value: String) : DecimalPrecisionTestEvent
    data class EditRight(val value: String) : DecimalPrecisionTestEvent
    data class EditScale(val value: String) : DecimalPrecisionTestEvent
    data class SelectOperation(val value: DecimalOperation) : DecimalPrecisionTestEvent
    data class SelectRounding(val value: DecimalRounding) : DecimalPrecisionTestEvent
    data object LeavePage : DecimalPrecisionTestEvent
}
