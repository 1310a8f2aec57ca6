/*
 * Wraps the membership repository with a one-shot fetch and a stream of the membership state.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Membership
import com.garderex.userapp.domain.repository.MembershipRepository
import kotlinx.coroutines.flow.StateFlow

class FetchSvipStatusUseCase(
    private val repository: MembershipRepository,
) : UseCase<ApiResult<Membership>> {

    override suspend operator fun invoke(): ApiResult<Membership> = repository.fetchMembership()

    /**
     * Returns the repository's StateFlow directly, so a collector always gets a current value at
     * once.
     */
    fun observe(): StateFlow<Membership?> = repository.observeMembership()
}
