/*
 * Provides fixed composable content for the video feed and its comment list: a full-size loading
 * spinner, three retry labels and an empty-comments message. Each piece is held in an object
 * property, so every reader gets the same lambda. The LazyItemScope pieces are list items, and the
 * RowScope pieces fill row-scoped slots.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography

/** Shared composable lambdas for the video feed and its comment list: loading, empty and retry states. */
object `ComposableSingletons$VideoFeedScreenKt` {
  /**
   * fillParentMaxSize sizes the box to the whole lazy list viewport, so the 26dp VideoGold spinner
   * sits in the middle of that area, not in a short row.
   */
  internal val `lambda$-612303022`: @Composable() (LazyItemScope.() -> Unit) = {
    Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
      CircularProgressIndicator(modifier = Modifier.size(26.dp), color = VideoGold, strokeWidth = AppBorders.progress)
    }
  }

  /**
   * Retry label in white hint-style text; the two labels below use the hint colour instead.
   */
  internal val `lambda$-2034657848`: @Composable() (RowScope.() -> Unit) = {
    Text("加载失败，点击重试", color = Color.White, style = AppTypography.hint)
  }

  internal val `lambda$-1628156417`: @Composable() (RowScope.() -> Unit) = {
    Text("加载失败，点击重试", color = AppColors.textHint, style = AppTypography.hint)
  }

  /**
   * Empty-comments message, centred over the full parent size like the loading item.
   */
  internal val `lambda$-151443110`: @Composable() (LazyItemScope.() -> Unit) = {
    Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
      Text("暂无评论", color = AppColors.textHint, style = AppTypography.body)
    }
  }

  /**
   * Same retry text as the previous label but in body style, not hint style.
   */
  internal val `lambda$1906684862`: @Composable() (RowScope.() -> Unit) = {
    Text("加载失败，点击重试", color = AppColors.textHint, style = AppTypography.body)
  }
}
