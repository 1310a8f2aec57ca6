/*
 * Fits home content into a design width of at most 390 dp. The available width is measured under
 * the parent density and turned into a shrink factor, and the content gets a density built from
 * that factor.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.appDesignDensity

import kotlin.comparisons.minOf

private const val HOME_DESIGN_WIDTH = 390f

// Lays content out against a fixed design width, scaling the density down on narrower screens.
@Composable
fun HomeDesignScale(
    modifier: Modifier = Modifier.fillMaxWidth(),
    content: @Composable () -> Unit,
) {
    val parentDensity = LocalDensity.current

    BoxWithConstraints(
        modifier = modifier,
    ) {
        // Measured before the density swap, so a 412 dp screen caps at 390 dp while a 360 dp
        // screen stays at 360.
        val designWidth = minOf(maxWidth, HOME_DESIGN_WIDTH.dp)
        // 360 dp gives about 0.92, and the cap keeps the factor at 1 or below.
        val scale = designWidth.value / HOME_DESIGN_WIDTH
        // Rebuilt only when the parent density or scale changes.
        val designDensity = remember(parentDensity, scale) {
            appDesignDensity(parentDensity, scale)
        }

        Box(
            modifier = Modifier
                .width(designWidth)
                .align(Alignment.TopCenter),
            contentAlignment = Alignment.TopStart,
        ) {
            CompositionLocalProvider(LocalDensity provides designDensity) {
                content()
            }
        }
    }
}
