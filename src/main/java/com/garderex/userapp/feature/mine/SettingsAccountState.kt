/*
 * Immutable UI state for account settings: phone, password tab and inputs, captcha countdown,
 * submission, customer team loading and cancellation agreement flags.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.CustomerServiceTeam

data class SettingsAccountState(
    val phone: String = "",
    val passwordTab: PasswordEditTab = PasswordEditTab.LOGIN,
    val captcha: String = "",
    val loginPassword: String = "",
    val loginPasswordRepeat: String = "",
    val payPassword: String = "",
    val payPasswordRepeat: String = "",
    val countdown: Int = 0,
    val submitting: Boolean = false,
    val customerTeams: List<CustomerServiceTeam> = emptyList(),
    val loadingCustomerTeams: Boolean = false,
    val refreshingCustomerTeams: Boolean = false,
    val customerLoaded: Boolean = false,
    val customerTeamsError: String? = null,
    val cancelAgreementHtml: String = "",
    val loadingCancelAgreement: Boolean = false,
    val cancellingAccount: Boolean = false
) : UiState {
    /**
     * An 11-character phone keeps its first three and last four characters around four asterisks,
     * so 13812345678 becomes 138****5678; other lengths show unchanged, and blank shows a fixed
     * placeholder.
     */
    val maskedPhone: String
        get() = if (phone.length == 11) "${phone.take(3)}****${phone.takeLast(4)}" else phone.ifBlank { "未获取到手机号" }
}
