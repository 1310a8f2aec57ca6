/*
 * Fetches the agreement text for the given type and publishes either the text or a message,
 * clearing agreementLoading on every branch.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.SettingsRepository

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MembershipViewModel.openAgreement(
    repository: SettingsRepository,
    type: MembershipAgreementType,
) {
    val result = repository.getAgreement(type.code)
    // This check runs after the fetch returns, so a cancelled caller gets a CancellationException
    // here and a late response never touches state.
    currentCoroutineContext().ensureActive()
    when (result) {
        is ApiResult.Success -> {
            // The content is trimmed before it is stored. Blank text still replaces
            // agreementContent but also sets the type's unavailable message.
            val content = result.data.content.trim()
            updateState {
                copy(
                    agreementLoading = false,
                    agreementError = if (content.isBlank()) type.unavailableMessage else null,
                    agreementContent = content,
                )
            }
        }
        is ApiResult.Error -> {
            updateState {
                copy(
                    agreementLoading = false,
                    agreementError =
                        membershipAgreementErrorMessage(result.message, type.unavailableMessage),
                )
            }
        }
        is ApiResult.NetworkError -> {
            updateState { copy(agreementLoading = false, agreementError = messageFor(result)) }
        }
        else -> {
            // Any other result shows the type's unavailable message rather than a network or
            // server error text.
            updateState { copy(agreementLoading = false, agreementError = type.unavailableMessage) }
        }
    }
}
