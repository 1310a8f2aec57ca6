/*
 * Marks one-off UI effects for the decimal precision test screen.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEffect

sealed interface DecimalPrecisionTestEffect : UiEffect
