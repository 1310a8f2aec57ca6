/*
 * Holds the immutable screen state for listing, editing and deleting bank accounts: the region and
 * bank-name pickers, the account list with its loading flags, and the editor form fields.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.AddressRegion
import com.garderex.userapp.domain.model.UserAccount

/**
 * Every field has a default, so a plain BankCardState() is an idle screen with no accounts, no
 * delete or edit target, and the account type set to bank.
 */
data class BankCardState(
    val regions: List<AddressRegion> = emptyList(),
    val loadingRegions: Boolean = false,
    val bankProvince: String = "",
    val bankCity: String = "",
    val bankBranch: String = "",
    val accounts: List<UserAccount> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val operationInProgress: Boolean = false,
    val deleteTarget: UserAccount? = null,
    val editorLoading: Boolean = false,
    val editAccountId: Long? = null,
    val accountType: String = "bank",
    val bankName: String = "",
    val bankNames: List<String> = emptyList(),
    val bankNamesLoading: Boolean = false,
    val accountNumber: String = "",
    val holderName: String = "",
    val isDefault: Boolean = false,
    val verifiedRealName: String = "",
    val submitting: Boolean = false,
) : UiState
