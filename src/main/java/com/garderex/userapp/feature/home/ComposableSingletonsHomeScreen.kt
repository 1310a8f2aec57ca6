/*
 * Holds lazy-list item lambdas stored once as top-level values, so each call site reuses the same
 * instance. Most are vertical gaps taken from the AppSpacing scale. The last is a full-width
 * placeholder image shown as its own list item.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSpacing

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.home_empty_heng

/**
 * The five small spacers all have this same body and differ only as separate instances.
 */
internal val homeSpacerSmall1: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(AppSpacing.small)) }

internal val homeSpacerSmall2: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(AppSpacing.small)) }

internal val homeSpacerSmall3: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(AppSpacing.small)) }

internal val homeSpacerSmall4: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(AppSpacing.small)) }

/**
 * The only spacer here that uses the tiny step instead of small.
 */
internal val homeSpacerTiny: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(AppSpacing.tiny)) }

internal val homeSpacerSmall5: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(AppSpacing.small)) }

/**
 * The box fills the row width, is 150 dp tall and is inset by AppSpacing.large on each side. Fit
 * scales the drawable to lie wholly inside that box while keeping its aspect ratio, so leftover
 * space stays blank.
 */
internal val emptyProductImage: @Composable LazyItemScope.() -> Unit = {
    Image(
        painter = painterResource(Res.drawable.home_empty_heng),
        contentDescription = "暂无商品",
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .padding(horizontal = AppSpacing.large),
        contentScale = ContentScale.Fit,
    )
}
