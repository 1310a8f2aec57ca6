/*
 * Adapts a settings repository into a suspend function that fetches an agreement by string
 * argument.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Agreement
import com.garderex.userapp.domain.repository.SettingsRepository

internal fun agreementFetcher(
    settingsRepository: SettingsRepository
): suspend (String) -> ApiResult<Agreement> = settingsRepository::getAgreement
