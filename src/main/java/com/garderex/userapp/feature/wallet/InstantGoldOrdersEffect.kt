/*
 * Sealed marker for UI effects of the instant gold orders screen; it declares no cases.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEffect

sealed interface InstantGoldOrdersEffect : UiEffect
