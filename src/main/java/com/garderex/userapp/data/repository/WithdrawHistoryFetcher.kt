/*
 * Fetches one page of withdraw records for the session's user through the wallet repository's API
 * and returns only the record list.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.WithdrawRecordDto

/** Loads one page of the current user's withdraw records; the page size is left at the API default. */
internal class WithdrawHistoryFetcher(
    private val repo: WalletRepositoryImpl,
    private val page: Int,
) {
    /**
     * The user id comes from the stored session; with no session it is sent as null.
     */
    suspend operator fun invoke(): List<WithdrawRecordDto> =
        repo.api.getWithdrawHistory(
            page = page,
            userId = repo.sessionDao.getSession()?.userId,
        ).list
}
