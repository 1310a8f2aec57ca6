/*
 * Builds the share content and status text for a VIP ranking screen, formats numbers with
 * thousands separators, and decides when a scrolled list should fetch its next page. The hint and
 * auto-load checks are pure functions, so callers pass in the current loading and scroll state on
 * every call.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.share.AppShareContent
import com.garderex.userapp.data.remote.dto.CurrentVIPRankingDto

fun rankingShareContent(): AppShareContent {
    return AppShareContent(
        "水贝搬运工珠宝尊享排行榜",
        "查看珠宝尊享会员成长排行榜",
        "shuibei://ranking",
        "水贝搬运工珠宝尊享排行榜\nshuibei://ranking"
    )
}

// Groups the digits in threes with commas, counting from the right.
fun formatRankingNumber(value: Long): String {
    if (value == 0L) return "0"

    // Example: 1234567 reversed is 7654321, which chunks into 765, 432 and 1, then joins and
    // reverses back to 1,234,567.
    return value.toString().reversed().chunked(3).joinToString(",").reversed()
}

internal fun formatNumber(value: Long): String {
    return formatRankingNumber(value)
}

// Clickable without the ripple indication.
@Composable
internal fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick
    )
}

fun personalRankingHint(
    data: CurrentVIPRankingDto?,
    loading: Boolean
): String {
    return when {
        loading -> "排名加载中"
        data == null -> "排名暂不可用"
        !data.eligible -> "当前账号不参与排行"
        data.rank == null || data.rank < 1 -> "排名暂不可用"
        // Ranks 1 to 100 count as listed, and larger ranks fall through to the top-ten distance
        // checks.
        data.rank <= 100 -> "已上榜"
        data.distanceToTopTen == null -> "未进入前10"
        // A zero distance means a tie with tenth place that still sits outside the top ten.
        data.distanceToTopTen == 0L -> "与第10名同分，暂未进入前10"
        else -> "未进入前10，距离前10还需 ${formatRankingNumber(data.distanceToTopTen)}"
    }
}

fun shouldAutoLoadRankingList(
    hasUserScrolled: Boolean,
    canScrollBackward: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean,
    lastVisibleIndex: Int,
    totalItemCount: Int
): Boolean {
    // Loads only after a user scroll, away from the top, once the last item is visible; for
    // example, 20 items need a lastVisibleIndex of 19 or more.
    return hasUserScrolled && canScrollBackward && hasMore && !loading && !loadingMore && !hasLoadMoreError &&
        totalItemCount > 0 && lastVisibleIndex >= totalItemCount - 1
}
