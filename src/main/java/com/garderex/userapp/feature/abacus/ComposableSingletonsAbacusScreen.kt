/*
 * Holds fixed composable lambdas for a list's loading, load-failure and empty states; each is a
 * val in an object, so one instance is shared by every caller.
 */
package com.garderex.userapp.feature.abacus

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garderex.userapp.core.ui.theme.AppTypography

@Suppress("TestFunctionName")
internal object `ComposableSingletons$AbacusScreenKt` {
  // Loading indicator filling the list item
  val `lambda$1542306084`: @Composable LazyItemScope.() -> Unit =
      @Composable {
    // fillParentMaxSize sizes the box to the enclosing lazy list's viewport, which needs the
    // LazyItemScope receiver, so the spinner sits centred in the list.
    Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = BrandGold) }
  }


  /**
   * Both retry labels have the same text and colour and differ only in style, body here and hint
   * below.
   */
  val `lambda$1910971960`: @Composable RowScope.() -> Unit =
      @Composable {
    Text(text = "加载失败，点击重试", color = TextHint, style = AppTypography.body)
  }


  val `lambda$2013193495`: @Composable RowScope.() -> Unit =
      @Composable {
    Text(text = "加载失败，点击重试", color = TextHint, style = AppTypography.hint)
  }


  // Empty-state message filling the list item
  val `lambda$28022812`: @Composable LazyItemScope.() -> Unit =
      @Composable {
    // Same full-viewport centring as the loading item.
    Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = "暂无数据", color = TextHint, style = AppTypography.body) }
  }

}
