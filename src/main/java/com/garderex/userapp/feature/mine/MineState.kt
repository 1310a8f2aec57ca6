/*
 * Holds one immutable snapshot of the mine screen as a UiState. Every field has a default, so
 * MineState() is a complete empty starting state, and updates come from copy.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Medal
import com.garderex.userapp.domain.model.ProfileDisplaySettings
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.UserSocialCount

data class MineState(
    val user: User? = null,
    val userSocialCount: UserSocialCount = UserSocialCount(),
    val vipIconUrl: String? = null,
    val medals: List<Medal> = emptyList(),
    val pendingPayCount: Int = 0,
    val medal: Medal? = null,
    val isMedalDialogVisible: Boolean = false,
    val merchantApproved: Boolean = false,
    val canLive: Boolean = false,
    val merchantCenterUrl: String = "",
    val anchorCenterUrl: String = "",
    val allMedals: List<Medal> = emptyList(),
    val displaySettings: ProfileDisplaySettings = ProfileDisplaySettings(),
    val level: Int? = null,
) : UiState
