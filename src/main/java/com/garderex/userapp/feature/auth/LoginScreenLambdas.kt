/*
 * Holds reusable composable lambdas as vals in one object, so every caller gets the same lambda
 * instance for a slot parameter. The receiver type decides where each lambda fits:
 * AnimatedContentScope for animated content keyed by a title string, RowScope for button row
 * slots, BoxScope for a box slot, and no receiver for plain slots. Styled entries take their
 * shapes, spacing and type styles from the app theme objects, and their colors from literals or
 * from TextDark and TextGray. The server dialog texts have no styling of their own.
 */
package com.garderex.userapp.feature.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_login_back_vector

// Shared composable content used by the login screen.
internal object LoginScreenLambdas {
  // Drag handle shown at the top of a bottom sheet.
  internal val sheetHandle: @Composable () -> Unit = {
      Box(
          modifier =
              Modifier
                  .padding(top = AppSpacing.small, bottom = AppSpacing.compact)
                  .size(width = 36.dp, height = 4.dp)
                  .clip(AppShapes.tag)
                  .background(Color(0xFFE5E5E5)),
      )
  }

  /**
   * Shows whatever string the enclosing animated content passes as its current state, so the title
   * changes along with the transition.
   */
  internal val animatedTitleContent: @Composable AnimatedContentScope.(String) -> Unit = { animatedTitle, ->
      Text(animatedTitle, color = Color(0xFF222222), fontWeight = FontWeight.Medium, style = AppTypography.pageTitle)
  }

  /**
   * Uses the TextDark color from this package rather than a literal value.
   */
  internal val selectAccountTitle: @Composable () -> Unit = {
      Text("选择账号", color = TextDark, fontWeight = FontWeight.Bold, style = AppTypography.pageTitle)
  }

  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
      Text("取消", color = TextGray, style = AppTypography.body)
  }

  /**
   * The negative x offset moves the 20dp icon 8dp toward the start without changing its measured
   * size, so the layout around it stays the same.
   */
  internal val backIcon: @Composable BoxScope.() -> Unit = {
      Image(
          painter = painterResource(Res.drawable.figma_login_back_vector),
          contentDescription = "返回",
          modifier = Modifier.size(20.dp).offset(x = (-8).dp),
      )
  }

  /**
   * These texts pass no style, so they use the enclosing theme's current text style.
   */
  internal val selectServerTitle: @Composable () -> Unit = {
      Text("选择服务器")
  }

  internal val serverAddressPlaceholder: @Composable () -> Unit = {
      Text("请输入服务器地址")
  }

  internal val customServerAddressHint: @Composable () -> Unit = {
      Text("请填写自定义服务器地址")
  }

  /**
   * The RowScope receiver matches button content slots. cancelButtonText is unstyled, unlike
   * cancelButtonLabel above.
   */
  internal val confirmButtonText: @Composable RowScope.() -> Unit = { Text("确定") }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }
}
