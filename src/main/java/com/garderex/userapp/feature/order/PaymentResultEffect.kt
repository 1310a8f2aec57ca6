/*
 * Base type for one-off effects of the payment result screen; no cases are declared here.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEffect

sealed interface PaymentResultEffect : UiEffect
