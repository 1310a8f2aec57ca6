/*
 * Fetches the SVIP price and stores it only on success, passing the current price to
 * normalizePrice as well; any other result leaves state untouched.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.SvipPurchaseRepository

internal suspend fun MembershipViewModel.loadPurchasePrice(repository: SvipPurchaseRepository) {
    when (val result = repository.getPrice()) {
        is ApiResult.Success -> updateState {
            copy(purchasePrice = normalizePrice(result.data, purchasePrice))
        }
        else -> return
    }
}
