/*
 * Supplies private composable slot contents for the live room: an empty status slot and two 重新加载
 * labels in the same amber color, one also styled as hint text. LiveRoomContent draws the room
 * over the player area the screen hands in: the anchor header, the load-state notice, the chat
 * list, the chat bar, the floating likes, the goods panel, the share panel and the goods' detail and
 * spec overlay, all driven by LiveRoomState and sending every action as a LiveRoomEvent.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveShareInfo

/**
 * Renders nothing and ignores its String argument.
 */
private val LiveRoomStatusContent: @Composable BoxScope.(String) -> Unit = { }

private val LiveRoomReloadHintLabel: @Composable RowScope.() -> Unit = {
    Text(text = "重新加载", color = Color(0xFF8A6500), style = AppTypography.hint)
}

private val LiveRoomRetryActionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "重新加载", color = Color(0xFF8A6500))
}

/**
 * The room UI over [content], the player area, with the floating likes over the room. The back
 * handler registered through [onRegisterBackHandler] closes the innermost open layer; it is null
 * when nothing is open. The room draws no background of its own, so a room video composed beneath
 * it (LiveRoomSwipeHost) shows through.
 */
@Composable
internal fun LiveRoomContent(
    state: LiveRoomState,
    onEvent: (LiveRoomEvent) -> Unit,
    onClose: () -> Unit,
    onCopyCode: (String) -> Unit,
    onShareWeChat: (LiveShareInfo) -> Unit,
    onRegisterBackHandler: ((() -> Unit)?) -> Unit,
    modifier: Modifier = Modifier,
    liveVideo: (@Composable (LiveRoom, Boolean, Boolean, (LiveRoomVideoStatus) -> Unit) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val backEvent = state.internalBackEvent()
    SideEffect { onRegisterBackHandler(backEvent?.let { event -> { onEvent(event) } }) }
    val message = state.snackMessage ?: state.errorMessage
    LaunchedEffect(message) {
        if (message != null) snackAutoDismiss(onEvent)
    }
    val roomLayout = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val likeLayout = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The like button's centre in the room: the hearts of its taps and of others' likes rise there.
    val likeButtonCentre = {
        val roomCoordinates = roomLayout.value
        val button = likeLayout.value
        if (roomCoordinates == null || button == null || !roomCoordinates.isAttached || !button.isAttached) {
            Offset.Zero
        } else {
            roomCoordinates.localPositionOf(button, Offset(button.size.width / 2f, button.size.height / 2f))
        }
    }
    Box(modifier.onGloballyPositioned { roomLayout.value = it }) {
        val room = state.room
        if (liveVideo != null && room != null && state.showsRoomVideo) {
            liveVideo(room, true, true) { }
        }
        content()
        Column(Modifier.fillMaxSize()) {
            // Anchor header with the online count, follow, share and close.
            Row(
                Modifier.fillMaxWidth().padding(AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(text = state.anchorNickname.ifBlank { room?.title.orEmpty() }, color = AppColors.textOnImage, style = AppTypography.sectionTitle)
                    Text(text = "${state.onlineCount}人在线", color = AppColors.textOnImage, style = AppTypography.hint)
                }
                if (state.isLoggedIn && room != null && room.anchorMemberId > 0L && room.anchorMemberId != state.currentUserId) {
                    TextButton(onClick = { onEvent(LiveRoomEvent.ToggleAnchorFollow) }, enabled = !state.isFollowLoading) {
                        Text(text = if (state.anchorFollowed) "已关注" else "关注", color = AppColors.actionGold)
                    }
                }
                TextButton(onClick = { onEvent(LiveRoomEvent.OpenShare) }) { Text(text = "分享", color = AppColors.textOnImage) }
                TextButton(onClick = onClose) { Text(text = "关闭", color = AppColors.textOnImage) }
            }
            if (message != null) {
                Text(
                    text = message,
                    color = AppColors.textPrimary,
                    modifier = Modifier.padding(AppSpacing.small).background(AppColors.permissionNoticeBackground).padding(AppSpacing.small),
                )
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LiveRoomLoadNotice(state, onEvent, Modifier.align(Alignment.Center))
                LazyColumn(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth(0.75f).heightIn(max = AppSpacing.relaxed * 12),
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    items(state.messages, key = { it.id }) { chat ->
                        Text(
                            text = if (chat.nickname.isBlank()) chat.content else "${chat.nickname}：${chat.content}",
                            color = AppColors.textOnImage,
                            style = AppTypography.body,
                            modifier = Modifier.padding(horizontal = AppSpacing.small, vertical = AppSpacing.micro),
                        )
                    }
                }
            }
            if (state.loadState is RoomLoadState.Success) {
                LiveRoomChatBar(
                    state,
                    onEvent,
                    onLike = { likeButtonCentre().let { onEvent(LiveRoomEvent.TapLike(it.x, it.y)) } },
                    likeModifier = Modifier.onGloballyPositioned { likeLayout.value = it },
                )
            }
        }
        FloatingLikeHearts(state.floatingLikes, likeButtonCentre(), Modifier.fillMaxSize())
        if (state.goodsPanelOpen) {
            LiveRoomGoodsPanel(state, onEvent, Modifier.align(Alignment.BottomCenter))
        }
        state.shareInfo?.let { share ->
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(AppColors.surface).padding(AppSpacing.large),
            ) {
                Text(text = share.title, style = AppTypography.sectionTitle, color = AppColors.textPrimary)
                Text(text = share.shareText.ifBlank { share.shareUrl }, style = AppTypography.body, color = AppColors.textBody)
                Row {
                    TextButton(onClick = { onCopyCode(share.shareText.ifBlank { share.shareUrl }) }) { Text(text = "复制口令") }
                    TextButton(onClick = { onShareWeChat(share) }) { Text(text = "微信好友") }
                    TextButton(onClick = { onEvent(LiveRoomEvent.CloseShare) }) { Text(text = "取消") }
                }
            }
        }
        LiveProductCommerceLayer(state.productCommerce, tradeEnabled = state.goodsLoadError == null, onEvent = onEvent)
    }
}

@Composable
private fun LiveRoomLoadNotice(state: LiveRoomState, onEvent: (LiveRoomEvent) -> Unit, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        when (val loadState = state.loadState) {
            RoomLoadState.Loading -> CircularProgressIndicator(color = AppColors.textOnImage)
            is RoomLoadState.Error -> {
                Text(text = loadState.message, color = AppColors.textOnImage)
                Row(Modifier.clickable { onEvent(LiveRoomEvent.Retry) }, content = LiveRoomRetryActionLabel)
            }
            RoomLoadState.SessionChanged -> {
                Text(text = "直播场次已变化", color = AppColors.textOnImage)
                Row(Modifier.clickable { onEvent(LiveRoomEvent.Retry) }, content = LiveRoomReloadHintLabel)
            }
            RoomLoadState.Waiting -> Text(text = "直播尚未开始", color = AppColors.textOnImage)
            RoomLoadState.Ended -> {
                Text(text = "直播已结束", color = AppColors.textOnImage)
                if (state.replayUrl.isNotBlank()) {
                    TextButton(onClick = { onEvent(LiveRoomEvent.StartReplay) }) { Text(text = "观看回放", color = AppColors.actionGold) }
                }
            }
            RoomLoadState.Replay -> TextButton(onClick = { onEvent(LiveRoomEvent.ExitReplay) }) {
                Text(text = "退出回放", color = AppColors.textOnImage)
            }
            RoomLoadState.Success -> {
                state.livePlaybackRefreshError?.let { error ->
                    Text(text = error, color = AppColors.textOnImage)
                    TextButton(onClick = { onEvent(LiveRoomEvent.RetryLivePlayback) }) { Text(text = "重试", color = AppColors.actionGold) }
                }
                state.realtimeConnectionError?.let { error ->
                    Text(text = error, color = AppColors.textOnImage)
                    TextButton(onClick = { onEvent(LiveRoomEvent.RetryRealtime) }) { Text(text = "重新连接", color = AppColors.actionGold) }
                }
                if (state.showReconnectTip) Text(text = "连接中…", color = AppColors.textOnImage, style = AppTypography.hint)
            }
        }
    }
}

@Composable
private fun LiveRoomChatBar(state: LiveRoomState, onEvent: (LiveRoomEvent) -> Unit, onLike: () -> Unit, likeModifier: Modifier) {
    Row(
        Modifier.fillMaxWidth().background(AppColors.surface).padding(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = state.chatInput,
            onValueChange = { onEvent(LiveRoomEvent.UpdateChatInput(it)) },
            enabled = !state.isChatBanned,
            placeholder = { Text(text = if (state.isChatBanned) "您已被禁言" else "说点什么…") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = { onEvent(LiveRoomEvent.SendChat) }, enabled = !state.isChatSending && state.chatInput.isNotBlank()) {
            Text(text = "发送")
        }
        TextButton(onClick = { onEvent(LiveRoomEvent.OpenGoodsPanel) }) { Text(text = "商品") }
        TextButton(onClick = onLike, modifier = likeModifier) { Text(text = "点赞") }
    }
}

@Composable
private fun LiveRoomGoodsPanel(state: LiveRoomState, onEvent: (LiveRoomEvent) -> Unit, modifier: Modifier) {
    Column(modifier.fillMaxWidth().background(AppColors.surface).padding(AppSpacing.medium)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "直播商品 ${state.goods.size}", style = AppTypography.sectionTitle, modifier = Modifier.weight(1f))
            TextButton(onClick = { onEvent(LiveRoomEvent.OpenCart) }) { Text(text = "购物车") }
            TextButton(onClick = { onEvent(LiveRoomEvent.CloseGoodsPanel) }) { Text(text = "收起") }
        }
        when {
            state.isGoodsLoading && state.goods.isEmpty() -> CircularProgressIndicator()
            state.goodsLoadError != null -> Row(Modifier.clickable { onEvent(LiveRoomEvent.RetryGoods) }) {
                Text(text = state.goodsLoadError, color = AppColors.textSecondary)
                LiveRoomReloadHintLabel()
            }
        }
        LazyColumn(Modifier.heightIn(max = AppSpacing.relaxed * 16)) {
            items(state.goods, key = { it.id }) { goods ->
                Row(
                    Modifier.fillMaxWidth().clickable { onEvent(LiveRoomEvent.OpenGoodsDetail(goods)) }.padding(vertical = AppSpacing.tiny),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(text = goods.title, style = AppTypography.body, color = AppColors.textPrimary)
                        Text(text = "¥${formatFixed(goods.price, 2)}", style = AppTypography.hint, color = AppColors.textGold)
                    }
                    TextButton(onClick = { onEvent(LiveRoomEvent.AddCartGoods(goods)) }) { Text(text = "加购") }
                    TextButton(onClick = { onEvent(LiveRoomEvent.BuyGoods(goods)) }) { Text(text = "购买") }
                }
            }
        }
    }
}
