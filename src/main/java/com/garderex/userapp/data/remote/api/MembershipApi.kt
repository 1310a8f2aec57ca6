/*
 * Contract for one suspend call that returns a MembershipDto.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.MembershipDto

interface MembershipApi {
    suspend fun getMembership(): MembershipDto
}
