/*
 * Holds one immutable snapshot of a chat screen's state as a UiState: the conversation target,
 * optional group details, the current user, connection status, loaded messages, composer input and
 * panel, and flags for loading and paging through older history.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImConnectionState
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.mvi.UiState

/**
 * With default values the state starts with loading set, disconnected, no messages, no errors and
 * both history cursor fields null.
 */
data class ChatState(
    val target: ImTarget,
    val groupName: String? = null,
    val groupMemberCount: Int? = null,
    val groupOwnerUserId: Long? = null,
    val groupMemberAvatarUrls: Map<Long, String> = emptyMap(),
    val currentUser: ImUser? = null,
    val connectionState: ImConnectionState = ImConnectionState.DISCONNECTED,
    val messages: List<ImMessage> = emptyList(),
    val input: String = "",
    val composerPanel: ChatComposerPanel = ChatComposerPanel.NONE,
    val mediaBusy: Boolean = false,
    val loading: Boolean = true,
    val loadingOlder: Boolean = false,
    val allHistoryLoaded: Boolean = false,
    val historyCursorTimestamp: Long? = null,
    val historyCursorId: Int? = null,
    val consultationHoursText: String = "",
    val error: String? = null,
    val blockedUserIds: Set<Long> = emptySet(),
) : UiState
