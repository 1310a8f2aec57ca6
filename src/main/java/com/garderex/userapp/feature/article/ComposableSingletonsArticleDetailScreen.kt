/*
 * Provides fixed composable content for the article detail comment list, with each piece stored
 * once as an object property so every read returns the same lambda. Three of them run in
 * LazyItemScope and are placed as list items. The retry label runs in RowScope and fills a
 * row-scoped slot.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/** Shared composable lambdas for the article detail comment list: loading, empty, retry and bottom spacing. */
object `ComposableSingletons$ArticleDetailScreenKt` {
  /**
   * Loading item: a 24dp Gold spinner centred in a full-width box with 40dp vertical padding.
   */
  internal val `lambda$1174789473`: @Composable() (LazyItemScope.() -> Unit) = {
    Box(
      modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Gold)
    }
  }

  /**
   * Empty-comments message that uses the same full-width box and 40dp padding as the loading item,
   * so swapping between the two keeps the item height alike.
   */
  internal val `lambda$789739609`: @Composable() (LazyItemScope.() -> Unit) = {
    Box(
      modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
      contentAlignment = Alignment.Center,
    ) {
      Text("暂无评论，快来抢沙发吧～", color = TextHint, style = AppTypography.hint)
    }
  }

  /**
   * Retry label with text only; the tap that triggers the retry is handled by the composable
   * hosting this slot.
   */
  internal val `lambda$76466900`: @Composable() (RowScope.() -> Unit) = {
    Text("加载失败，点击重试", color = TextHint, style = AppTypography.hint)
  }

  /**
   * Trailing item that adds AppSpacing.large of blank height after the comments.
   */
  internal val `lambda$1334646331`: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(AppSpacing.large))
  }
}
