/*
 * Keeps the order screen's top-bar title and express-section header as composable lambdas in a
 * singleton object, so each lambda is created once and the same instance is reused.
 */
package com.garderex.userapp.feature.customfactory

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.garderex.userapp.core.ui.theme.AppTypography

object ComposableSingletonsCustomFactoryOrderScreenKt {
  // Title slot of the order screen's top bar
  @JvmField
  val topBarTitle: @Composable BoxScope.(String) -> Unit = { title ->
    Text(
      text = title,
      color = FactoryConfirmTextDark,
      fontWeight = FontWeight.Bold,
      style = AppTypography.pageTitle
    )
  }

  /**
   * List item slot that takes no inputs and only draws FactoryExpressSectionHeader.
   */
  @JvmField
  val expressSectionHeaderItem: @Composable LazyItemScope.() -> Unit = {
    FactoryExpressSectionHeader()
  }
}
