/*
 * Maps the current room state to the event a back press should raise, and caps comments at 50.
 */
package com.garderex.userapp.feature.live

internal const val LIVE_COMMENT_LIMIT = 50

/**
 * The checks run innermost layer first: image preview, top-up confirmation, product overlay,
 * share, goods panel, emoji panel, then replay exit.
 */
internal fun LiveRoomState.internalBackEvent(): LiveRoomEvent? =
    when {
        productCommerce.previewImageIndex != null -> LiveRoomEvent.CloseProductImagePreview
        productCommerce.materialTopUpConfirmation != null -> LiveRoomEvent.DismissProductMaterialTopUp
        productCommerce.mode != LiveProductOverlayMode.NONE -> LiveRoomEvent.CloseProductCommerce
        shareInfo != null -> LiveRoomEvent.CloseShare
        goodsPanelOpen -> LiveRoomEvent.CloseGoodsPanel
        emojiPanelOpen -> LiveRoomEvent.CloseEmojiPanel
        // Null when no layer is open and no replay is running.
        loadState is RoomLoadState.Replay -> LiveRoomEvent.ExitReplay
        else -> null
    }
