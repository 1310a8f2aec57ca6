package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.ResolvedLiveShare

/** State of a received live share invitation. */
data class LiveShareInviteState(
    val invitation: ResolvedLiveShare? = null,
    val isConfirming: Boolean = false,
) : UiState
