/*
 * Scales Compose content so that a 390 dp design width exactly fills the viewport.
 * AppDesignViewport takes the available width, capping it at the design width in windows 600 dp or
 * wider, and converts it to pixels to derive a width scale. It then provides a DesignDensity built
 * from that scale, together with AppViewportMetrics, to the content. A nested viewport sees the
 * DesignDensity and does not scale again.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors

val AppDesignWidth = 390.dp
private val WideWindowBreakpoint = 600.dp

val LocalAppViewportMetrics = staticCompositionLocalOf<AppViewportMetrics?> { null }

/**
 * Wraps [platformDensity] so that the design width maps onto the scaled viewport width.
 * A density that is already a design density is returned unchanged.
 */
fun appDesignDensity(platformDensity: Density, widthScale: Float): Density {
    if (platformDensity is DesignDensity) return platformDensity
    // A NaN, infinite, zero or negative scale throws IllegalArgumentException.
    require(widthScale.isFinite() && widthScale > 0f) { "Invalid design scale: $widthScale" }
    return DesignDensity(platformDensity.density * widthScale, platformDensity)
}

/**
 * Converts an inset measured in device dp into the dp of the design density, if one is active.
 */
fun appHostInsetToLocal(inset: Dp, density: Density): Dp {
    val deviceDensity = (density as? DesignDensity)?.deviceDensity ?: return inset
    // Keeps the pixel size the same: with device density 3 and design density 2.77, a 24 dp inset
    // becomes about 26 design dp.
    return inset * (deviceDensity.density / density.density)
}

/**
 * Windows 600 dp or wider get the fixed design width, and narrower ones use all of their width.
 */
fun appViewportWidth(availableWidth: Dp): Dp =
    if (availableWidth >= WideWindowBreakpoint) AppDesignWidth else availableWidth

@Composable
fun AppDesignViewport(
    modifier: Modifier = Modifier.fillMaxWidth(),
    content: @Composable () -> Unit,
) {
    val platformDensity = LocalDensity.current
    // Already inside a design viewport: do not scale a second time.
    if (platformDensity is DesignDensity) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true,
        ) {
            content()
        }
        return
    }
    BoxWithConstraints(
        modifier = modifier.background(AppColors.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Nothing can be scaled without a bounded, positive width.
        if (constraints.maxWidth <= 0 || !constraints.hasBoundedWidth) return@BoxWithConstraints
        val viewportWidth = appViewportWidth(maxWidth)
        val viewportWidthPx = with(platformDensity) { viewportWidth.roundToPx() }
        // Keyed on the rounded pixel width, so the density is rebuilt only when the viewport size
        // or platform density changes.
        val viewportDensity = remember(platformDensity, viewportWidthPx) {
            // On a 360 dp phone at density 3, 1080 px / (390 × 3) ≈ 0.923, which gives a design
            // density of about 2.77, so 390 design dp span 1080 px.
            val scale = viewportWidthPx / (
                AppDesignWidth.value * platformDensity.density
            )
            appDesignDensity(platformDensity, scale)
        }
        val viewportMetrics = AppViewportMetrics(
            platformDensity,
            IntSize(constraints.maxWidth, constraints.maxHeight),
            viewportWidthPx,
        )
        // TopCenter centres this box, and minHeight keeps the content at least as tall as the
        // available space.
        Box(
            modifier = Modifier
                .width(viewportWidth)
                .heightIn(min = minHeight),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true,
        ) {
            CompositionLocalProvider(
                LocalDensity provides viewportDensity,
                LocalAppViewportMetrics provides viewportMetrics,
            ) {
                content()
            }
        }
    }
}
