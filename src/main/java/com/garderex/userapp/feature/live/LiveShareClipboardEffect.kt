/*
 * Reads a live-share code from the clipboard while the app is in the foreground, resolves it
 * through the repository and turns the outcome into an invitation dialog or a navigation effect.
 * LiveShareClipboardEffect does the clipboard read and hands the code to handleLiveShareCommand,
 * which uses a shared deduplicator so that a code is resolved only once unless the attempt failed
 * in a way that allows a retry. LiveShareClipboardInviteHost sends context, resolve results and
 * dialog actions to LiveShareInviteViewModel as events, and turns its effects into the caller's
 * callbacks. When the user confirms, resolveLiveShareInviteConfirmation checks the room's current
 * state before choosing between the room and the live list.
 */
package com.garderex.userapp.feature.live

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.platform.ClipboardTextReader
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.model.ResolvedLiveShare
import com.garderex.userapp.domain.model.RoomDetail
import com.garderex.userapp.domain.repository.LiveRoomRepository

/**
 * One process-wide instance is the default deduplicator for handleLiveShareCommand, so a code
 * handled in one composition stays handled after the host leaves and returns.
 */
val appLiveShareCommandDeduplicator = LiveShareCommandDeduplicator()

@Composable
fun LiveShareClipboardEffect(
    enabled: Boolean,
    repository: LiveRoomRepository,
    onResolved: (ResolvedLiveShare) -> Unit,
    onError: (String) -> Unit,
) {
    val lifecycle by AppLifecycle.state.collectAsState()
    // The callbacks are read through updated state so that a new lambda from the caller is used by
    // a running effect without restarting it.
    val currentOnResolved by rememberUpdatedState(onResolved)
    val currentOnError by rememberUpdatedState(onError)

    // Any change to these keys cancels the running block and starts a new one, so each return to
    // FOREGROUND reads the clipboard again.
    LaunchedEffect(enabled, lifecycle, repository) {
        if (!enabled || lifecycle != AppLifecycleState.FOREGROUND) {
            return@LaunchedEffect
        }

        // Clipboard text with no code found in it ends the effect without any callback.
        val code = extractLiveShareCodeFromClipboard(ClipboardTextReader.readText()) ?: return@LaunchedEffect
        handleLiveShareCommand(
            code = code,
            resolve = repository::resolveShareCode,
            onResolved = currentOnResolved,
            onError = currentOnError,
        )
    }
}

@Composable
fun LiveShareClipboardInviteHost(
    enabled: Boolean,
    isAuthenticated: Boolean,
    isOnLiveRoom: Boolean,
    repository: LiveRoomRepository,
    onOpenLiveRoom: (ResolvedLiveShare) -> Unit,
    onOpenLiveList: () -> Unit,
    onError: (String) -> Unit,
) {
    // The factory runs only when the view model is first created, so a later repository instance
    // is not passed to getRoomDetail.
    val viewModel: LiveShareInviteViewModel = viewModel {
        LiveShareInviteViewModel(
            getRoomDetail = repository::getRoomDetail,
        )
    }
    val uiState by viewModel.uiState.collectAsState()
    val currentOnOpenLiveRoom by rememberUpdatedState(onOpenLiveRoom)
    val currentOnOpenLiveList by rememberUpdatedState(onOpenLiveList)
    val currentOnError by rememberUpdatedState(onError)

    // When a key changes, onDispose of the old effect runs first and sends the blocking context,
    // and then the new context is sent.
    DisposableEffect(viewModel, enabled, isAuthenticated, isOnLiveRoom) {
        viewModel.sendEvent(
            LiveShareInviteEvent.ContextChanged(
                enabled = enabled,
                isAuthenticated = isAuthenticated,
                isOnLiveRoom = isOnLiveRoom,
            ),
        )
        onDispose {
            // Leaving the host: report a context in which no invitation may be shown.
            viewModel.sendEvent(
                LiveShareInviteEvent.ContextChanged(
                    enabled = false,
                    isAuthenticated = false,
                    isOnLiveRoom = true,
                ),
            )
        }
    }

    // Effects are collected for as long as this view model instance lives, and each one is sent to
    // the latest callback.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is LiveShareInviteEffect.OpenLiveRoom -> currentOnOpenLiveRoom(effect.share)
                LiveShareInviteEffect.OpenLiveList -> currentOnOpenLiveList()
                is LiveShareInviteEffect.ShowError -> currentOnError(effect.message)
            }
        }
    }

    // An invitation is possible only when all three conditions hold; for example, enabled and
    // authenticated while already on a live room gives false, which stops clipboard reading and
    // hides the dialog.
    val inviteEnabled = enabled && isAuthenticated && !isOnLiveRoom
    LiveShareClipboardEffect(
        enabled = inviteEnabled,
        repository = repository,
        onResolved = { share ->
            viewModel.sendEvent(LiveShareInviteEvent.Resolved(share))
        },
        onError = { message ->
            viewModel.sendEvent(LiveShareInviteEvent.ResolveFailed(message))
        },
    )
    // The invitation held in the state is shown only in an allowed context, even if the view model
    // has not cleared it yet.
    val activeInvitation = if (inviteEnabled) {
        uiState.invitation
    } else {
        null
    }
    activeInvitation?.let { invitation ->
        LiveShareInviteDialog(
            invitation = invitation,
            isConfirming = uiState.isConfirming,
            onDismiss = {
                viewModel.sendEvent(LiveShareInviteEvent.Dismiss)
            },
            onConfirm = {
                viewModel.sendEvent(LiveShareInviteEvent.Confirm)
            },
        )
    }
}

/**
 * Only LIVING leads to the room; every other status sends the user to the live list.
 */
internal fun ResolvedLiveShare.inviteDestination(): LiveShareInviteDestination {
    return if (status == LiveRoomStatus.LIVING) {
        LiveShareInviteDestination.ROOM
    } else {
        LiveShareInviteDestination.LIVE_LIST
    }
}

/**
 * A share whose status is not LIVING goes to the list at once; otherwise the room detail is
 * fetched again so that the choice uses the server's current state and not the status recorded
 * when the code was resolved.
 */
internal suspend fun resolveLiveShareInviteConfirmation(
    share: ResolvedLiveShare,
    getRoomDetail: suspend (Long) -> ApiResult<RoomDetail>,
): LiveShareInviteConfirmation {
    if (share.inviteDestination() != LiveShareInviteDestination.ROOM) {
        return LiveShareInviteConfirmation.OpenLiveList
    }

    return when (val result = getRoomDetail(share.roomId)) {
        is ApiResult.Success -> {
            val room = result.data.room
            // A detail for another room is not accepted: for a share with roomId 42, a reply with
            // id 0 or 43 gives a retryable error.
            if (room.id <= 0 || room.id != share.roomId) {
                return LiveShareInviteConfirmation.RetryableError("直播间信息异常，请重试")
            }
            if (room.status != LiveRoomStatus.LIVING) {
                return LiveShareInviteConfirmation.OpenLiveList
            }
            // Title, cover and anchor name come from the server when they are not blank, and the
            // share's values are kept otherwise; status and currentSessionId always come from the
            // room.
            LiveShareInviteConfirmation.OpenRoom(
                share.copy(
                    title = room.title.ifBlank { share.title },
                    anchorName = result.data.anchorNickname
                        ?.takeIf { it.isNotBlank() }
                        ?: room.anchorNickname?.takeIf { it.isNotBlank() }
                        ?: share.anchorName,
                    coverImg = room.coverImg.ifBlank { share.coverImg },
                    status = room.status,
                    currentSessionId = room.currentSessionId,
                ),
            )
        }

        is ApiResult.Error -> when {
            // A 404 means the room is gone, so the list is opened; any other error can be retried
            // and shows the server message when it is not blank.
            result.code == 404 -> LiveShareInviteConfirmation.OpenLiveList
            else -> LiveShareInviteConfirmation.RetryableError(
                result.message?.takeIf { it.isNotBlank() } ?: "直播间状态确认失败，请重试",
            )
        }

        is ApiResult.NetworkError -> LiveShareInviteConfirmation.RetryableError("网络异常，直播间状态确认失败")
        else -> LiveShareInviteConfirmation.RetryableError("直播间状态确认失败，请重试")
    }
}

/**
 * Result callbacks run only for a code that markHandling accepts, and the finally block keeps the
 * deduplicator state consistent when resolve fails or throws.
 */
internal suspend fun handleLiveShareCommand(
    code: String,
    resolve: suspend (String) -> ApiResult<ResolvedLiveShare>,
    onResolved: (ResolvedLiveShare) -> Unit,
    onError: (String) -> Unit,
    deduplicator: LiveShareCommandDeduplicator = appLiveShareCommandDeduplicator,
) {
    // A code that markHandling refuses ends the call with no callback.
    if (!deduplicator.markHandling(code)) {
        return
    }

    // Codes that were not definitively handled are released so they can be tried again.
    var shouldRetryAfterFailure = true
    try {
        when (val result = resolve(code)) {
            is ApiResult.Success -> {
                shouldRetryAfterFailure = false
                // The code is marked handled before the callbacks run, so a callback that throws
                // does not release it for a retry.
                deduplicator.markHandled(code)
                // A successful reply with a roomId that is not positive counts as an invalid code,
                // and it stays handled.
                if (result.data.roomId > 0) {
                    onResolved(result.data)
                } else {
                    onError("直播口令已失效")
                }
            }

            is ApiResult.Error -> {
                // 400, 404 and 422, or a message containing the fixed marker text, are final; an
                // error such as 500 leaves the code open to a retry.
                if (result.code in setOf(400, 404, 422) || result.message?.contains("已过期") == true) {
                    shouldRetryAfterFailure = false
                    deduplicator.markHandled(code)
                }
                onError(result.message?.takeIf { it.isNotBlank() } ?: "直播口令已失效")
            }

            is ApiResult.NetworkError -> onError("网络异常，直播口令解析失败")
            else -> onError("直播口令解析失败")
        }
    } finally {
        // This also runs when resolve throws or the coroutine is cancelled, so the code is not
        // left marked as being handled.
        if (shouldRetryAfterFailure) {
            deduplicator.allowRetry(code)
        }
    }
}
