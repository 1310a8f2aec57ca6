/*
 * One-off output of the BeiMall deduction-record list: a toast message for a failed load.
 */
package com.garderex.userapp.feature.beimall

import com.garderex.userapp.core.mvi.UiEffect

sealed interface BeiMallDeductionRecordsEffect : UiEffect {
    data class ShowToast(val message: String) : BeiMallDeductionRecordsEffect
}
