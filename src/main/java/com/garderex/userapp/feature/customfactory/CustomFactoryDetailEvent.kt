/*
 * Defines every user action and load signal the detail screen can send, as one sealed set of
 * UiEvent values, so a when over it can be exhaustive and a new case forces handlers to cover it.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.mvi.UiEvent

sealed interface CustomFactoryDetailEvent : UiEvent {
    data object Load : CustomFactoryDetailEvent
    data class SelectProcess(val id: Long) : CustomFactoryDetailEvent
    data class SelectWeightConfig(val id: Long) : CustomFactoryDetailEvent
    /**
     * Weight arrives as raw input text, unlike quantity's Int, so any parsing is left to the
     * handler.
     */
    data class ChangeWeight(val value: String) : CustomFactoryDetailEvent
    data class ChangeQuantity(val value: Int) : CustomFactoryDetailEvent
    /**
     * Field id keys the value, so one event type serves every form field.
     */
    data class ChangeFormValue(val id: Long, val value: String) : CustomFactoryDetailEvent
    data class ChangeRemark(val value: String) : CustomFactoryDetailEvent
    data class PickFormImage(val id: Long) : CustomFactoryDetailEvent
    /**
     * Request and confirm are separate parameterless objects, so submission data must come from
     * existing state.
     */
    data object RequestSubmit : CustomFactoryDetailEvent
    data object ConfirmSubmit : CustomFactoryDetailEvent
    data object DismissConfirmation : CustomFactoryDetailEvent
    data object ConfirmMaterialTopUp : CustomFactoryDetailEvent
    data object DismissMaterialTopUp : CustomFactoryDetailEvent
    data object MaterialBalanceReturned : CustomFactoryDetailEvent
    data object ToggleAgreement : CustomFactoryDetailEvent
    data object ShowAgreement : CustomFactoryDetailEvent
    data object ShowAntiFraudAgreement : CustomFactoryDetailEvent
    data object ConfirmAgreement : CustomFactoryDetailEvent
    data object DismissAgreement : CustomFactoryDetailEvent
}
