/*
 * Holds one immutable snapshot of the mine screen as a UiState. Every field has a default, so
 * MineState() is a complete empty starting state, and updates come from copy.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Medal
import com.garderex.userapp.domain.model.ProfileDisplaySettings
import com.garderex.userapp.domain.model.UserSocialCount

data class MineState(
    val socialCount: UserSocialCount = UserSocialCount(),
    val vipIconUrl: String? = null,
    val medals: List<Medal> = emptyList(),
    val pendingOrderCount: Int = 0,
    val selectedMedal: Medal? = null,
    val showMedalDialog: Boolean = false,
    val isMerchant: Boolean = false,
    val isLiveAnchor: Boolean = false,
    val merchantCenterUrl: String = "",
    val anchorCenterUrl: String = "",
    val allMedals: List<Medal> = emptyList(),
    val displaySettings: ProfileDisplaySettings = ProfileDisplaySettings(),
    val vipIconLevel: Int? = null,
) : UiState
