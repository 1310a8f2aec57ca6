/*
 * Holds the auto-sell screen's composable lambdas as vals of a Kotlin object, so each is created
 * once and the same instance is reused. The two retry labels show identical text and TextHint
 * colour and differ only in typography, Hint versus Body. Their RowScope receiver suits row-style
 * content such as a button. The LazyItemScope lambdas are lazy-list item content for the loading
 * and empty states.
 */
package com.garderex.userapp.feature.autosell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.RowScope

import com.garderex.userapp.core.ui.theme.AppTypography

// Shared stateless composable lambdas used by the auto-sell screen.
internal object `ComposableSingletons$AutoSellScreenKt` {
  // Retry button label in hint style.
  internal val `lambda$1686102185`: @Composable RowScope.() -> Unit = {
    Text(
        "加载失败，点击重试",
        color = TextHint,
        style = AppTypography.Hint,
    )
  }

  // Retry button label in body style.
  internal val `lambda$1137920872`: @Composable RowScope.() -> Unit = {
    Text(
        "加载失败，点击重试",
        color = TextHint,
        style = AppTypography.Body,
    )
  }

  // Full-size centered loading indicator.
  internal val `lambda$-756174084`: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillParentMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
      // Centred by the enclosing Box, which fills the lazy list's viewport through
      // fillParentMaxSize, a modifier available only under the LazyItemScope receiver.
      CircularProgressIndicator(color = BrandGold)
    }
  }

  /**
   * Empty-state list item, delegating entirely to AutoSellEmptyState.
   */
  internal val `lambda$647869700`: @Composable LazyItemScope.() -> Unit = {
    AutoSellEmptyState()
  }
}
