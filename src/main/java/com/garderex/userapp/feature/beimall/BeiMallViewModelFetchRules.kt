/*
 * Fetches the bb_mall_rules agreement into rulesHtml and clears rulesLoading on both outcomes.
 */
package com.garderex.userapp.feature.beimall

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.SettingsRepository

internal suspend fun BeiMallViewModel.fetchRules(source: SettingsRepository) {
    // A blank body becomes placeholder text, and a failure puts its error message where the rules
    // would appear.
    when (val result = source.getAgreement("bb_mall_rules")) {
        is ApiResult.Success ->
            updateState { copy(rulesHtml = result.data.content.ifBlank { "暂无福利须知" }, rulesLoading = false) }
        else ->
            updateState { copy(rulesHtml = messageOf(result), rulesLoading = false) }
    }
}
