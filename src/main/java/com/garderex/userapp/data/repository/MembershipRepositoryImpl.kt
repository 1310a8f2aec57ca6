/*
 * Keeps the latest membership in a StateFlow that observers collect and that fetchMembership
 * fills. The fetch runs the API call on the IO dispatcher, wrapped in safeApiCall. A success
 * publishes the new value. A failure keeps the last known value but flags it as stale.
 * clearLocalState resets the flow to null.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.MembershipApi
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.Membership
import com.garderex.userapp.domain.repository.MembershipRepository
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MembershipRepositoryImpl(
    private val membershipApi: MembershipApi,
    private val dispatchers: DispatcherProvider
) : MembershipRepository {
    /**
     * Null means no membership has been fetched yet or the state was cleared.
     */
    private val membershipFlow = MutableStateFlow<Membership?>(null)

    override fun observeMembership(): StateFlow<Membership?> = membershipFlow.asStateFlow()

    override suspend fun fetchMembership(): ApiResult<Membership> {
        val result = withContext(dispatchers.io) {
            safeApiCall {
                membershipApi.getMembership().toDomain()
            }
        }
        if (result is ApiResult.Success) {
            membershipFlow.value = result.data
        } else {
            markStale()
        }
        return result
    }

    /**
     * Observers then see null until the next successful fetch.
     */
    fun clearLocalState() {
        membershipFlow.value = null
    }

    private fun markStale() {
        // With nothing cached there is nothing to flag, so a failed first fetch leaves the flow at
        // null.
        val current = membershipFlow.value ?: return
        if (!current.isStale) {
            membershipFlow.value = current.copy(isStale = true)
        }
    }
}
