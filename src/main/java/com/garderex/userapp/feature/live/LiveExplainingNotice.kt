/*
 * Turns goods events into a one-shot message. onEvent marks a new goods id as pending, and consume
 * returns the text once, when the matching goods has a non-empty title.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.LiveGoods

internal class LiveExplainingNotice {
    private var lastGoodsId = 0L
    private var pendingGoodsId = 0L

    fun onEvent(goodsId: Long) {
        // Negative ids become 0, which consume treats as nothing pending.
        val normalizedGoodsId = goodsId.coerceAtLeast(0L)
        if (lastGoodsId == normalizedGoodsId) return
        lastGoodsId = normalizedGoodsId
        pendingGoodsId = normalizedGoodsId
    }

    fun consume(goods: LiveGoods?): String? {
        val goodsId = pendingGoodsId
        if (goodsId == 0L || goods == null || goods.id != goodsId) return null
        val title = goods.title.trim().takeIf { it.isNotEmpty() } ?: return null
        pendingGoodsId = 0L
        return "正在讲解：$title"
    }

    fun reset() {
        lastGoodsId = 0L
        pendingGoodsId = 0L
    }
}
