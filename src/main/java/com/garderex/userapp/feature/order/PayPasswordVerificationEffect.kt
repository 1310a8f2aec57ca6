/*
 * Effect sent once the pay password is verified, carrying the entered password.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEffect

sealed interface PayPasswordVerificationEffect : UiEffect {
    data class Verified(
        val password: String
    ) : PayPasswordVerificationEffect
}
