/*
 * Makes a single REST request for current quotes, using the public endpoint when there is no user
 * id.
 */
package com.garderex.userapp.data.remote

import com.garderex.userapp.data.remote.api.GoldQuoteApi
import com.garderex.userapp.data.remote.dto.GoldQuoteV2Dto

internal suspend fun fetchCurrentQuotesOnce(
    identity: GoldQuoteIdentity,
    api: GoldQuoteApi
): List<GoldQuoteV2Dto> = if (identity.userId == null) {
    api.getPublicQuotes()
} else {
    api.getCurrentQuotes()
}
