/*
 * Marker type for the one-off effects of the gold board screen, under the shared UiEffect
 * contract.
 */
package com.garderex.userapp.feature.goldboard

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GoldBoardEffect : UiEffect
