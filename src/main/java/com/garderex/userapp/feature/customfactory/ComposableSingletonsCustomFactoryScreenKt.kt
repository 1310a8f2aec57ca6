/*
 * Supplies fixed composable pieces for the custom factory screen as fields of a singleton object.
 * The hero image, steps image, loading spinner and detail tip are lazy-list items, and the back
 * icon and title are top-bar slots. Each field is built once and reused. Only the title reads a
 * value, the string its caller passes.
 */
package com.garderex.userapp.feature.customfactory

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.custom_factory_hero_b
import userapp.shared.generated.resources.custom_factory_steps_b
import userapp.shared.generated.resources.figma_settings_back_vector

object ComposableSingletonsCustomFactoryScreenKt {
  /**
   * Hero banner at full width and a fixed 163 dp height. FillBounds ignores the image's aspect
   * ratio, so the drawable stretches to fill that box. The test tag lets UI tests find it.
   */
  @JvmField
  val heroImageItem: @Composable LazyItemScope.() -> Unit = {
    Image(
      painter = painterResource(Res.drawable.custom_factory_hero_b),
      contentDescription = null,
      contentScale = ContentScale.FillBounds,
      modifier = Modifier
        .fillMaxWidth()
        .height(163.dp)
        .testTag("custom_factory_hero")
    )
  }

  /**
   * Laid out like the hero but 114 dp high. Unlike the hero, it has a content description, so
   * screen readers announce this image.
   */
  @JvmField
  val stepsImageItem: @Composable LazyItemScope.() -> Unit = {
    Image(
      painter = painterResource(Res.drawable.custom_factory_steps_b),
      contentDescription = "定制流程：选款式、付金料、工厂加工、收成品",
      contentScale = ContentScale.FillBounds,
      modifier = Modifier
        .fillMaxWidth()
        .height(114.dp)
        .testTag("custom_factory_steps")
    )
  }

  // Centered spinner shown while the list content is loading
  @JvmField
  val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().height(150.dp),
      contentAlignment = Alignment.Center
    ) {
      // The Gold spinner sits in a box of fixed 150 dp height, so the loading row keeps that
      // height whatever the spinner's own size.
      CircularProgressIndicator(color = Gold)
    }
  }

  /**
   * 24 dp back icon, shifted 6 dp right inside the top bar's box, with a content description for
   * accessibility.
   */
  @JvmField
  val backIcon: @Composable BoxScope.() -> Unit = {
    Image(
      painter = painterResource(Res.drawable.figma_settings_back_vector),
      contentDescription = "返回",
      modifier = Modifier
        .size(24.dp)
        .offset(x = 6.dp)
    )
  }

  /**
   * maxLines = 1 keeps a long title on a single line, while the order screen's title sets no such
   * limit.
   */
  @JvmField
  val topBarTitle: @Composable BoxScope.(String) -> Unit = { title ->
    Text(
      text = title,
      color = TextDark,
      fontWeight = FontWeight.Medium,
      maxLines = 1,
      style = AppTypography.pageTitle
    )
  }

  /**
   * Wraps DetailTip so it can be placed as a lazy-list item.
   */
  @JvmField
  val detailTipItem: @Composable LazyItemScope.() -> Unit = {
    DetailTip()
  }
}
