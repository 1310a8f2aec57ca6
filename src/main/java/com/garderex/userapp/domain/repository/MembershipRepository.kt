/*
 * Exposes membership as an observable StateFlow, which is null until known, alongside a suspend
 * fetch.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Membership
import kotlinx.coroutines.flow.StateFlow

interface MembershipRepository {
    fun observeMembership(): StateFlow<Membership?>
    suspend fun fetchMembership(): ApiResult<Membership>
}
