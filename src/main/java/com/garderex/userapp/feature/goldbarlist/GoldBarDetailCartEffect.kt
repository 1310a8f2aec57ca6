/*
 * Marker type for one-off effects from the cart view model; it declares no cases.
 */
package com.garderex.userapp.feature.goldbarlist

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GoldBarDetailCartEffect : UiEffect
