/*
 * Holds fixed Compose content lambdas for the after-sale screens, each drawing a single Text.
 * Because they are vals on an object, each lambda is created once and the same instance can be
 * passed as slot content wherever it is needed.
 */
package com.garderex.userapp.feature.aftersale

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.garderex.userapp.core.ui.theme.AppTypography

@Suppress("ktlint")
internal object ComposableSingletonsAfterSaleScreensKt {
  /**
   * The BoxScope receiver means this can only be invoked as content of a Box.
   */
  public val `lambda-1`: @Composable BoxScope.() -> Unit = {
    Text(
      text = "‹",
      color = TextDark,
      style = AppTypography.largeSymbol
    )
  }

  /**
   * This is the only one that takes an argument, so a single instance can render any page title.
   */
  public val `lambda-2`: @Composable BoxScope.(String) -> Unit = { title ->
    Text(
      text = title,
      color = TextDark,
      fontWeight = FontWeight.Medium,
      style = AppTypography.pageTitle,
    )
  }

  /**
   * This label and the next two use Text defaults for color and style: a prompt to type another
   * reason, the return tracking number, and supplementary notes.
   */
  public val `lambda-3`: @Composable () -> Unit = {
    Text(
      text = "其他原因，可直接输入"
    )
  }

  public val `lambda-4`: @Composable () -> Unit = {
    Text(
      text = "退货物流单号"
    )
  }

  public val `lambda-5`: @Composable () -> Unit = {
    Text(
      text = "补充说明"
    )
  }

  /**
   * The RowScope receiver ties this "load failed, tap to retry" hint to Row content.
   */
  public val `lambda-6`: @Composable RowScope.() -> Unit = {
    Text(
      text = "加载失败，点击重试",
      color = TextGray,
      style = AppTypography.hint,
    )
  }
}
