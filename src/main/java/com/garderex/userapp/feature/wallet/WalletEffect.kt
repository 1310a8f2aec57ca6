/*
 * One-off wallet UI effects: two navigation targets, a withdrawal success signal, and error or
 * plain messages that carry text to show.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEffect

sealed interface WalletEffect : UiEffect {
	data object NavigateToVerify : WalletEffect
	data object NavigateToAddCard : WalletEffect
	data object WithdrawSuccess : WalletEffect
	data class ShowError(val message: String) : WalletEffect
	data class ShowMessage(val message: String) : WalletEffect
}
