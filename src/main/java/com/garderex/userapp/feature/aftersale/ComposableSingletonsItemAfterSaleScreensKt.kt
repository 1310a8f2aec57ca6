/*
 * Provides two fixed lazy-list items for the item after-sale screen: a bold heading asking the
 * user to pick goods to return, and a bordered notice card. Both use a LazyItemScope receiver, so
 * they can only be passed as item content of a lazy list.
 */
package com.garderex.userapp.feature.aftersale

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

@Suppress("ktlint")
internal object ComposableSingletonsItemAfterSaleScreensKt {
  public val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "选择退货商品",
      color = ItemText,
      fontWeight = FontWeight.Bold,
      style = AppTypography.sectionTitle,
    )
  }

  /**
   * Modifier order matters here. Clipping before the background keeps the fill inside the card
   * shape, and the border uses the same shape. Padding comes last so that it insets only the text.
   * heightIn keeps the card at least 60dp tall.
   */
  public val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 60.dp)
          .clip(AppShapes.card)
          .background(Color(0xFFFFF8E1))
          .border(AppBorders.standard, Color(0xFFFFE58F), AppShapes.card)
          .padding(AppSpacing.medium),
      contentAlignment = Alignment.CenterStart,
    ) {
      // Says refunds go to the account balance after review and receipt of the return, that
      // deducted 贝币 and gold material are returned per item quantity, and that shipping is not
      // refunded.
      Text(
        text = "售后审核及退货收货完成后，退款将退至账户余额；抵扣贝币和金料按本次商品数量返还，运费不退。",
        color = AppColors.textGold,
        lineHeight = AppTypography.hint.lineHeight,
        style = AppTypography.hint,
      )
    }
  }
}
