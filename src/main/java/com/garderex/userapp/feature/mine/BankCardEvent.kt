/*
 * Defines the closed set of events the bank-card screens can emit, each a UiEvent, so a handler's
 * `when` over them must be exhaustive. Actions with no payload are singleton data objects, while
 * field edits carry the new value and list actions carry an id or account.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.UserAccount

sealed interface BankCardEvent : UiEvent {
    data object LoadAccounts : BankCardEvent

    data object RefreshAccounts : BankCardEvent

    /**
     * accountId is nullable, so an editor load may name no existing account.
     */
    data class LoadEditor(val accountId: Long?) : BankCardEvent

    data object LoadBankNames : BankCardEvent

    data object LoadRegions : BankCardEvent

    data class HolderNameChanged(val value: String) : BankCardEvent

    data class AccountNumberChanged(val value: String) : BankCardEvent

    data class BankNameChanged(val value: String) : BankCardEvent

    data class BranchChanged(val value: String) : BankCardEvent

    data class AccountTypeChanged(val value: String) : BankCardEvent

    data class ProvinceChanged(val value: String) : BankCardEvent

    data class CityChanged(val value: String) : BankCardEvent

    data class DefaultChanged(val value: Boolean) : BankCardEvent

    data object Submit : BankCardEvent

    data class RequestDelete(val account: UserAccount) : BankCardEvent

    data object RequestDeleteCurrent : BankCardEvent

    /**
     * Neither confirm nor cancel names an account, so the target comes from an earlier delete
     * request.
     */
    data object ConfirmDelete : BankCardEvent

    data object CancelDelete : BankCardEvent

    data class SetDefault(val accountId: Long) : BankCardEvent
}
