/*
 * One-time outcomes of the abacus ledger: a toast message.
 */
package com.garderex.userapp.feature.abacus

import com.garderex.userapp.core.mvi.UiEffect

sealed interface AbacusEffect : UiEffect {
    data class ShowToast(val message: String) : AbacusEffect
}
