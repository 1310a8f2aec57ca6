/*
 * Blocked-list state: the account id (0 until loaded), its blocked users, and separate first-load
 * and refresh flags.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.BlockedUser

data class BlockedUsersState(
    val accountUserId: Long = 0,
    val users: List<BlockedUser> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
) : UiState
