/*
 * Shows a full-screen publish chooser that fades in over the current screen and offers two publish
 * actions plus a close button. PublishMenu builds the scrim and the bottom sheet and passes its
 * callbacks through unchanged. Tapping the scrim or the close button calls onDismiss, and each
 * option calls its own callback, so hiding the menu is left to the caller through visible.
 * PublishOption, PublishIcon and AnimatedCloseButton each own their animation state and start it
 * when they enter composition. Fixed delays stagger the entrance so the options, and then the
 * close button, appear in sequence.
 */
package com.garderex.userapp.feature.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.publish_article_outline
import userapp.shared.generated.resources.publish_close_outline
import userapp.shared.generated.resources.publish_video_outline

/**
 * Shared drawing constants are kept at file level so every recomposition reuses the same Color,
 * Shape and Brush objects.
 */
private val Scrim = Color(0xA6000000)
private val HaloGold = Color(0x80F8C008)
private val SheetShape = AppShapes.bottomSheet
/**
 * Fills each option's icon disc, while the pulsing halo behind it uses HaloGold.
 */
private val IconGradient = Brush.linearGradient(listOf(Color(0xFFFFE47A), Color(0xFFF8D459)))

@Composable
fun PublishMenu(
  visible: Boolean,
  onDismiss: () -> Unit,
  onPublishVideo: () -> Unit,
  onPublishArticle: () -> Unit,
) {
  // Fades the whole overlay in and out over 300 ms. Once the exit fade ends, the content leaves
  // composition, so the children's remembered Animatables are discarded and their entry animations
  // replay on the next opening.
  AnimatedVisibility(
    visible = visible,
    enter = fadeIn(tween(300)),
    exit = fadeOut(tween(300)),
  ) {
    // The scrim fills the screen and dismisses on any tap that reaches it. indication = null keeps
    // that tap from drawing a ripple across the whole screen.
    Box(
      Modifier
        .fillMaxSize()
        .testTag("main_publish_menu")
        .background(Scrim)
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
    ) {
      // The sheet is pinned to the bottom and grows with its content but never shrinks below 354
      // dp. The shadow is drawn with clip = false before clip, so the elevation can spill outside
      // the rounded shape while the background stays inside it.
      Column(
        Modifier
          .align(Alignment.BottomCenter)
          .fillMaxWidth()
          .heightIn(min = 354.dp)
          .shadow(AppElevation.overlay, SheetShape, clip = false)
          .clip(SheetShape)
          .background(AppColors.surface)
          // Swallow taps on the sheet so they don't reach the scrim's dismiss handler
          .pointerInput(Unit) { detectTapGestures() }
          .padding(horizontal = AppSpacing.section),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Spacer(Modifier.height(AppSpacing.medium))
        // Handle bar at the top of the sheet; it is only drawn and has no gesture attached.
        Box(
          Modifier
            .size(width = 40.dp, height = 4.dp)
            .clip(AppShapes.tag)
            .background(Color(0xFFE5E5E5)),
        )
        Spacer(Modifier.height(AppSpacing.section))
        // The 180 dp width bounds the heading block, and the subtitle is held to one line so a
        // long string cannot push the options down.
        Column(Modifier.width(180.dp), horizontalAlignment = Alignment.CenterHorizontally) {
          Text(
            "选择发布类型",
            color = AppColors.textPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = AppTypography.pageTitle.lineHeight,
            style = AppTypography.pageTitle,
          )
          Spacer(Modifier.height(AppSpacing.tiny))
          Text(
            "让你的黄金交易创意被更多人看见",
            color = AppColors.textSecondary,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = AppTypography.hint.lineHeight,
            maxLines = 1,
            style = AppTypography.hint,
          )
        }

        Spacer(Modifier.height(AppSpacing.section))
        // spacedBy with CenterHorizontally centers the two options as a group with
        // AppSpacing.section between them, rather than spreading them to the edges.
        Row(
          Modifier
            .fillMaxWidth()
            .height(105.dp)
            .padding(vertical = AppSpacing.small),
          horizontalArrangement = Arrangement.spacedBy(AppSpacing.section, Alignment.CenterHorizontally),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The delays stagger the entrance. The video option (100 ms) starts before the article
          // option (200 ms), even though the article option is laid out first.
          PublishOption(Res.drawable.publish_article_outline, "发图文", "main_publish_article", 200, onPublishArticle)
          PublishOption(Res.drawable.publish_video_outline, "发视频", "main_publish_video", 100, onPublishVideo)
        }

        Spacer(Modifier.height(AppSpacing.section))
        Box(Modifier.fillMaxWidth().height(AppBorders.divider).background(AppColors.divider))
        Spacer(Modifier.height(AppSpacing.section))
        // Fixed 56 dp slot holding the 44 dp close button and a medium spacer. The button's scale
        // and rotation are only drawn, so they never change this height.
        Column(
          Modifier
            .fillMaxWidth()
            .height(56.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          AnimatedCloseButton(onDismiss)
          Spacer(Modifier.height(AppSpacing.medium))
        }
        Spacer(Modifier.height(AppSpacing.section))
        Box(
          Modifier
            .size(width = 134.dp, height = 5.dp)
            .clip(AppShapes.tag)
            .background(Color(0xFFD0D0D0)),
        )
      }
    }
  }
}

@Composable
private fun PublishOption(
  icon: DrawableResource,
  label: String,
  testTag: String,
  delayMillis: Long,
  onClick: () -> Unit,
) {
  // Three values animate together: from transparent, scaled to 0.4 and lowered 30 dp, to full
  // opacity, full size and rest position.
  val anim = remember { Animatable(0f) }
  val scale = remember { Animatable(0.4f) }
  val yOffset = remember { Animatable(30f) }
  // Keyed on Unit, so it runs once per entry into composition. coroutineScope starts all three
  // animations at the same moment after the delay, and they end together because each uses 500 ms.
  LaunchedEffect(Unit) {
    delay(delayMillis)
    coroutineScope {
      // The easing's second control point has y = 1.56, which is above 1, so each value passes its
      // target before settling. Scale goes slightly past 1 and yOffset slightly below 0, giving a
      // small bounce.
      launch { anim.animateTo(1f, tween(500, easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f))) }
      launch { scale.animateTo(1f, tween(500, easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f))) }
      launch { yOffset.animateTo(0f, tween(500, easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f))) }
    }
  }
  // offset shifts the placement by the animated dp value, while graphicsLayer and alpha change
  // only how the option is drawn, so the Row's measurement stays fixed during the entrance.
  Column(
    Modifier
      .size(width = 80.dp, height = 89.dp)
      .offset(y = yOffset.value.dp)
      .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
      .alpha(anim.value)
      .testTag(testTag)
      .clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick,
      ),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    PublishIcon(icon, label)
    Spacer(Modifier.height(AppSpacing.medium))
    Text(
      label,
      color = AppColors.textPrimary,
      fontWeight = FontWeight.Medium,
      lineHeight = AppTypography.body.lineHeight,
      style = AppTypography.body,
    )
  }
}

@Composable
private fun PublishIcon(
  resource: DrawableResource,
  label: String,
) {
  // A single infinite transition drives both halo values, so they stay in phase on the same 1800
  // ms cycle.
  val transition = rememberInfiniteTransition("publish halo")
  // initialValue and targetValue are both 1 because the keyframes define the curve. The cycle
  // starts and ends at 1, so Restart loops without a jump: 1 at 0 ms, eased up to 1.35 at 900 ms,
  // and back to 1 at 1800 ms.
  val scale = transition.animateFloat(
    initialValue = 1f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(
      keyframes { durationMillis = 1800; 1f at 0; 1.35f at 900 using FastOutSlowInEasing; 1f at 1800 },
      RepeatMode.Restart,
    ),
    label = "halo scale",
  )
  // The halo fades from 0.5 to 0 during the first 900 ms while it expands, then stays invisible
  // while it shrinks back, so each pulse reads as a single outward ripple.
  val haloAlpha = transition.animateFloat(
    initialValue = .5f,
    targetValue = .5f,
    animationSpec = infiniteRepeatable(
      keyframes { durationMillis = 1800; .5f at 0; 0f at 900; 0f at 1800 },
      RepeatMode.Restart,
    ),
    label = "halo alpha",
  )
  // The halo and the icon disc share the same 60 dp box. The halo is declared first so it is drawn
  // underneath, and only its scaled edge shows around the disc.
  Box(Modifier.size(60.dp), contentAlignment = Alignment.Center) {
    Box(
      Modifier
        .fillMaxSize()
        .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
        .alpha(haloAlpha.value)
        .clip(AppShapes.circle)
        .background(HaloGold),
    )
    Box(
      Modifier
        .fillMaxSize()
        .shadow(AppElevation.floating, AppShapes.circle, clip = false)
        .clip(AppShapes.circle)
        .background(IconGradient),
      contentAlignment = Alignment.Center,
    ) {
      // label also serves as the image's content description.
      Image(painterResource(resource), label, Modifier.size(28.dp))
    }
  }
}

@Composable
private fun AnimatedCloseButton(onClick: () -> Unit) {
  // The close button spins in from -180 degrees while fading in and growing from half size.
  val alpha = remember { Animatable(0f) }
  val scale = remember { Animatable(0.5f) }
  val rotation = remember { Animatable(-180f) }
  LaunchedEffect(Unit) {
    // The 300 ms delay matches the overlay fade and is longer than both option delays, so the
    // close button is the last element to appear.
    delay(300)
    coroutineScope {
      launch { alpha.animateTo(1f, tween(350, easing = FastOutSlowInEasing)) }
      launch {
        // The keyframes overshoot: 0.5 at 0 ms, 1.1 at 200 ms, then 1 at 350 ms, ending together
        // with the alpha and rotation tweens.
        scale.animateTo(1f, keyframes {
          durationMillis = 350
          0.5f at 0
          1.1f at 200
          1f at 350
        })
      }
      launch { rotation.animateTo(0f, tween(350, easing = FastOutSlowInEasing)) }
    }
  }
  // Rotation, scale and alpha come before the background and border in the chain, so the whole
  // button, border included, turns and fades as one.
  Box(
    Modifier
      .size(44.dp)
      .rotate(rotation.value)
      .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
      .alpha(alpha.value)
      .testTag("main_publish_close")
      .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
      .clip(AppShapes.circle)
      .background(Color(0xFFF2F2F2))
      .border(AppBorders.standard, Color(0xFFE2E2E2), AppShapes.circle),
    contentAlignment = Alignment.Center,
  ) {
    Image(painterResource(Res.drawable.publish_close_outline), "关闭", Modifier.size(16.dp))
  }
}
