/*
 * Provides fixed composable content for the article search screen: a retry label for
 * recommendations, a bold hot-search heading and a second, smaller retry label. Each piece is an
 * object property, so every reader shares one lambda instance.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/** Shared composable lambdas for the article search screen. */
object `ComposableSingletons$ArticleSearchScreenKt` {
  internal val `lambda$-1898615726`: @Composable() (BoxScope.() -> Unit) = {
  }

  /**
   * Retry label for failed recommendations, in secondary colour and body style, for a row-scoped
   * slot.
   */
  internal val `lambda$1461289101`: @Composable() (RowScope.() -> Unit) = {
    Text("推荐加载失败，点击重试", color = AppColors.textSecondary, style = AppTypography.body)
  }

  /**
   * Runs in LazyGridItemScope, so it is placed as a grid item; bold body-style text with
   * AppSpacing.tiny padding.
   */
  internal val `lambda$-928215175`: @Composable() (LazyGridItemScope.() -> Unit) = {
    Text(
      text = "热门搜索",
      modifier = Modifier.padding(AppSpacing.tiny),
      color = PrimaryText,
      fontWeight = FontWeight.Bold,
      style = AppTypography.body,
    )
  }

  /**
   * Hint-style retry label in GoldText, smaller than the body-style recommendation label above.
   */
  internal val `lambda$1720340745`: @Composable() (RowScope.() -> Unit) = {
    Text("加载失败，点击重试", color = GoldText, style = AppTypography.hint)
  }
}
