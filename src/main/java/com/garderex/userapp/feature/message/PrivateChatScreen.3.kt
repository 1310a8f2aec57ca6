/*
 * Renders the body of a private chat screen: a header with consultation info and the session
 * panel, then either a spinner, an empty filler or the message list. ChatScaffoldContent reads the
 * shared ChatState and picks one of those three bodies; when messages exist it wraps
 * ChatListContent in a pull-to-refresh box. Older history can be requested from two places, the
 * pull gesture and the in-list history control, and both run the caller's onLoadOlder before
 * sending ChatEvent.LoadOlder. The five MutableState holders are only passed down to each
 * MessageRow. reportMessage and acceptGroupInvite send their event and then clear the dialog
 * target state.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import org.jetbrains.compose.resources.DrawableResource

/**
 * The spinner below uses this colour.
 */
private val ChatGold = AppColors.ActionGold

/**
 * The opt-in is needed because PullToRefreshBox is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatScaffoldContent(
    model: ChatViewModel,
    onLoadOlder: () -> Unit,
    chatState: State<ChatState>,
    expanded: Boolean,
    listState: LazyListState,
    onMessageAction: (ImMessage) -> Unit,
    onInviteAction: (ImMessage) -> Unit,
    resource: DrawableResource,
    messageState2: MutableState<ImMessage?>,
    messageState3: MutableState<ImMessage?>,
    messageState4: MutableState<ImMessage?>,
    messageState5: MutableState<ImMessage?>,
    messageState6: MutableState<ImMessage?>,
    paddingValues: PaddingValues,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // When the model or the current user's id changes, state remembered inside this block is
        // discarded and built again.
        key(model, chatState.value.currentUser?.id) {
            // With no signed-in user the session is passed as null, so only the fallback hours
            // text is available.
            ImsConsultationInfo(
                session = if (chatState.value.currentUser != null) model.imsSession else null,
                fallbackHoursText = chatState.value.consultationHoursText,
            )
            if (chatState.value.currentUser != null) {
                ImsSessionPanel(
                    session = model.imsSession,
                    fallbackDraft = chatState.value.input,
                )
            }
        }
        // The spinner shows only on a first load; once messages exist, reloads keep the list on
        // screen.
        if (chatState.value.loading && chatState.value.messages.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = ChatGold,
                )
            }
        } else if (chatState.value.messages.isEmpty()) {
            Spacer(Modifier.fillMaxSize())
        } else {
            // Refresh progress follows loadingOlder only, so a plain load does not show the pull
            // indicator.
            val refreshing = chatState.value.loadingOlder
            // The lambda is remembered so it keeps the same identity across recompositions and is
            // rebuilt only when onLoadOlder or model changes.
            val loadOlderOnRefresh = remember(onLoadOlder, model) {
                {
                    onLoadOlder()
                    model.sendEvent(ChatEvent.LoadOlder)
                }
            }
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = loadOlderOnRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                ChatListContent(
                    expanded = expanded,
                    listState = listState,
                    onMessageAction = onMessageAction,
                    onInviteAction = onInviteAction,
                    chatState = chatState,
                    onLoadOlder = onLoadOlder,
                    model = model,
                    resource = resource,
                    messageState2 = messageState2,
                    messageState3 = messageState3,
                    messageState4 = messageState4,
                    messageState5 = messageState5,
                    messageState6 = messageState6,
                )
            }
        }
    }
}

/**
 * The BoxScope receiver lets this be called directly inside PullToRefreshBox's content.
 */
@Composable
private fun BoxScope.ChatListContent(
    expanded: Boolean,
    listState: LazyListState,
    onMessageAction: (ImMessage) -> Unit,
    onInviteAction: (ImMessage) -> Unit,
    chatState: State<ChatState>,
    onLoadOlder: () -> Unit,
    model: ChatViewModel,
    resource: DrawableResource,
    messageState2: MutableState<ImMessage?>,
    messageState3: MutableState<ImMessage?>,
    messageState4: MutableState<ImMessage?>,
    messageState5: MutableState<ImMessage?>,
    messageState6: MutableState<ImMessage?>,
) {
    // In expanded mode the sides and bottom use large padding, the top has none and items have no
    // gaps. The compact layout uses medium sides, small top and bottom, and a small gap between
    // items.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("chat_list"),
        state = listState,
        contentPadding = PaddingValues(
            start = if (expanded) AppSpacing.large else AppSpacing.medium,
            top = if (expanded) AppSpacing.none else AppSpacing.small,
            end = if (expanded) AppSpacing.large else AppSpacing.medium,
            bottom = if (expanded) AppSpacing.large else AppSpacing.small,
        ),
        verticalArrangement = if (expanded) Arrangement.Top else Arrangement.spacedBy(AppSpacing.small),
    ) {
        // The history control appears only in the compact layout; expanded mode relies on the pull
        // gesture alone.
        if (!expanded) {
            item(key = "history") {
                val onLoadOlderClick = remember(onLoadOlder, model) {
                    {
                        onLoadOlder()
                        model.sendEvent(ChatEvent.LoadOlder)
                    }
                }
                // The arguments are positional: loading flag, all-loaded flag, then whether any
                // messages exist. When reached from ChatScaffoldContent the list is never empty,
                // so the last flag is true.
                HistoryControl(
                    chatState.value.loadingOlder,
                    chatState.value.allHistoryLoaded,
                    chatState.value.messages.isNotEmpty(),
                    onLoadOlderClick,
                )
            }
        }
        // Keys are messageId, so ids must be unique within the list or LazyColumn rejects them.
        // For index 0, getOrNull(-1) gives null as the previous message.
        itemsIndexed(items = chatState.value.messages, key = { _, message -> message.messageId }) { index, message ->
            MessageRow(
                message = message,
                previous = chatState.value.messages.getOrNull(index - 1),
                mine = message.sourceKind == ChatSourceKind.Personal &&
                    message.senderParticipantId?.value == chatState.value.currentUser?.id,
                currentUser = chatState.value.currentUser,
                peer = chatState.value.peer,
                onLongPress = onMessageAction,
                onRetry = model::resendMessage,
                onDelete = model::deleteMessage,
                onOpenGroupInvite = { onInviteAction(it) },
                wideContent = expanded,
                photoResource = resource,
                snackbarData = messageState2,
                contactData = messageState3,
                winnerData = messageState4,
                systemData = messageState5,
                cautionData = messageState6,
            )
        }
    }
}

// Confirms a report of the message and closes the report dialog.
private fun reportMessage(model: ChatViewModel, message: ImMessage, reportTarget: MutableState<ImMessage?>) {
    // The event carries only the messageId, not the message itself.
    model.sendEvent(ChatEvent.ReportMessage(message.messageId))
    reportTarget.value = null
}

// Accepts the group invite carried by the message and closes the invite dialog.
private fun acceptGroupInvite(model: ChatViewModel, message: ImMessage, inviteTarget: MutableState<ImMessage?>) {
    // Only the messageId goes into the event. Clearing the target afterwards does not affect the
    // message being sent, because it was already passed in as a parameter.
    model.sendEvent(ChatEvent.AcceptGroupInvite(message.messageId))
    inviteTarget.value = null
}
