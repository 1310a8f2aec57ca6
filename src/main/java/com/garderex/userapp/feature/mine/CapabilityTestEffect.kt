/*
 * Sealed marker for one-off effects the capability test screen can emit.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEffect

sealed interface CapabilityTestEffect : UiEffect
