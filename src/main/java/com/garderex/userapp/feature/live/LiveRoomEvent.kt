/*
 * Lists every user action and player or room signal that the live room can send as a UiEvent.
 * Because the interface is sealed, all its subtypes are in this file, so a when over LiveRoomEvent
 * can be exhaustive, and adding a case makes each such when handle it. Actions with no payload are
 * data objects: single instances with a readable toString. Actions that carry input are data
 * classes, which compare equal when their fields match.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.LiveGoods

sealed interface LiveRoomEvent : UiEvent {
    /**
     * EnterRoom and EnterRouteRoom have the same fields and defaults, so a caller can pass only
     * roomId. Because they are separate types, a when can still handle them differently.
     */
    data class EnterRoom(
        val roomId: Long,
        val expectedSessionId: Long = 0L,
        val shareCode: String = "",
    ) : LiveRoomEvent
    data class EnterRouteRoom(
        val roomId: Long,
        val expectedSessionId: Long = 0L,
        val shareCode: String = "",
    ) : LiveRoomEvent
    data object SwitchToPreviousRoom : LiveRoomEvent
    data object SwitchToNextRoom : LiveRoomEvent
    data object Retry : LiveRoomEvent
    data object RetryProductDetail : LiveRoomEvent
    data object RetryLivePlayback : LiveRoomEvent
    data object RetryRealtime : LiveRoomEvent
    data object RetryGoods : LiveRoomEvent
    data object OpenShare : LiveRoomEvent
    data object CloseShare : LiveRoomEvent
    data object DismissFeatured : LiveRoomEvent
    data object OpenCart : LiveRoomEvent
    data object OpenGoldBarMall : LiveRoomEvent
    data object OpenOrders : LiveRoomEvent
    data object OpenAnchorProfile : LiveRoomEvent
    data object ToggleAnchorFollow : LiveRoomEvent
    data object OpenCustomerService : LiveRoomEvent
    data object OpenGoodsPanel : LiveRoomEvent
    data object CloseGoodsPanel : LiveRoomEvent
    /**
     * The query is carried as given; no trimming or length check happens here.
     */
    data class UpdateGoodsSearch(val query: String) : LiveRoomEvent
    data object ToggleEmojiPanel : LiveRoomEvent
    data object CloseEmojiPanel : LiveRoomEvent
    /**
     * Holds the whole input text, not a change to it, so the newest event carries the full current
     * value.
     */
    data class UpdateChatInput(val text: String) : LiveRoomEvent
    data class InsertEmoji(val emoji: String) : LiveRoomEvent
    data object SendChat : LiveRoomEvent
    data class ReportMessage(val messageId: String) : LiveRoomEvent
    data class BlockMessageSender(val messageId: String) : LiveRoomEvent
    data class OpenGoodsDetail(val goods: LiveGoods) : LiveRoomEvent
    data class OpenProductSpec(val action: LiveProductAction) : LiveRoomEvent
    data object CloseProductImagePreview : LiveRoomEvent
    /**
     * Nothing here limits the index, so a negative index can still be built.
     */
    data class PreviewProductImage(val index: Int) : LiveRoomEvent
    data object CloseProductCommerce : LiveRoomEvent
    data class SelectProductAttr(val dimensionIndex: Int, val value: String) : LiveRoomEvent
    /**
     * Any Int can be built here, including zero or a negative number.
     */
    data class ChangeProductQuantity(val quantity: Int) : LiveRoomEvent
    data object ConfirmProductAction : LiveRoomEvent
    data object RequestProductMaterialTopUp : LiveRoomEvent
    data object DismissProductMaterialTopUp : LiveRoomEvent
    data object ConfirmProductMaterialTopUp : LiveRoomEvent
    /**
     * The balance is a Double count of grams, tied to an Int metal type.
     */
    data class MaterialBalanceRefreshed(val metalType: Int, val grams: Double) : LiveRoomEvent
    data class BuyGoods(val goods: LiveGoods) : LiveRoomEvent
    data class AddCartGoods(val goods: LiveGoods) : LiveRoomEvent
    data class TapLike(val tapX: Float, val tapY: Float) : LiveRoomEvent
    data class ShowPlatformMessage(val message: String) : LiveRoomEvent
    data class PlaybackChanged(val isPlaying: Boolean) : LiveRoomEvent
    /**
     * Each playback signal carries the playbackRevision it was raised for, and that value takes
     * part in data-class equality.
     */
    data class LivePlaybackCandidatesExhausted(val playbackRevision: Long) : LiveRoomEvent
    data object StartReplay : LiveRoomEvent
    data object ExitReplay : LiveRoomEvent
    data object RetryReplay : LiveRoomEvent
    data class ReplayPlaybackStarted(val playbackRevision: Long) : LiveRoomEvent
    data class ReplayPlaybackCandidatesExhausted(val playbackRevision: Long) : LiveRoomEvent
    data object Leave : LiveRoomEvent
    /**
     * Carries no data.
     */
    data object SnackShown : LiveRoomEvent
}
