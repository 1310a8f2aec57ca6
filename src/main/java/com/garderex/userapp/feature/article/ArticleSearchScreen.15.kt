/*
 * Builds parts of an article search screen: a four-avatar grid clipped to a circle, a centred
 * loading spinner, and a status view for empty or failed results. SearchEmpty picks one of three
 * views from its arguments alone: an idle prompt, an empty state or a load-failure state with
 * retry.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import org.jetbrains.compose.resources.painterResource

private val GoldText = AppColors.textGold
@Composable
private fun GroupAvatarGrid(list: List<Int>) {
    Column(
        modifier = Modifier
            .size(48.dp)
            .clip(AppShapes.circle)
            .background(Color(0xFFE6E6E6)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (row in 0 until 2) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                for (col in 0 until 2) {
                    // Row-major cell index from 0 to 3; for example, row 1 and col 0 give 2.
                    // Missing entries fall back to 1, so the list [a, b] fills the cells as a, b,
                    // 1, 1, and entries after index 3 are ignored.
                    val index = row * 2 + col
                    Image(
                        painter = painterResource(
                            avatarResource(list.getOrElse(index) { 1 })
                        ),
                        contentDescription = null,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}
@Composable
private fun SearchLoading() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = GoldText,
        )
    }
}

@Composable
private fun SearchEmpty(text: String, onRetry: (() -> Unit)? = null) {
    // The prefix check plus the early return shows the idle prompt instead of any status view,
    // whatever onRetry is.
    if (text.startsWith("输入关键词")) {
        SearchIdle(
            title = "发现你的下一份灵感",
            subtitle = "黄金工艺、珠宝搭配，精彩等你发现",
        )
        return
    }
    // Whether onRetry is null alone decides the type, title and button: null gives EMPTY with no
    // action, and non-null gives LOAD_FAILED with a retry button that calls onRetry.
    CommonStatusContent(
        type = if (onRetry == null) CommonStatusType.EMPTY else CommonStatusType.LOAD_FAILED,
        title = if (onRetry == null) "暂无数据" else "加载失败",
        description = text,
        actionText = if (onRetry == null) null else "重试",
        onAction = onRetry,
        modifier = Modifier.fillMaxSize(),
    )
}
