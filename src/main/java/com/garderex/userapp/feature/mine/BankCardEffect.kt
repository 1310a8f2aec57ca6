/*
 * One-off bank card outcomes: a message, a saved account and a deleted account, each with its text.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEffect

sealed interface BankCardEffect : UiEffect {
    data class ShowMessage(val message: String) : BankCardEffect
    data class Saved(val message: String) : BankCardEffect
    data class AccountDeleted(val message: String) : BankCardEffect
}
