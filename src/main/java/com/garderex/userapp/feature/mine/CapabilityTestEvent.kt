/*
 * Capability test inputs: run one test item, open settings, or leave the page.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEvent

sealed interface CapabilityTestEvent : UiEvent {
    data class Run(val item: CapabilityTestItem) : CapabilityTestEvent
    data object OpenSettings : CapabilityTestEvent
    data object LeavePage : CapabilityTestEvent
}
