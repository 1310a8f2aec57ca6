/*
 * Holds composable lambdas stored once as top-level values and reused wherever they are passed.
 * One is a single-line title drawn inside a Box-scoped top bar. The others are fixed-height gaps
 * meant to be passed as lazy-list items.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Text is limited to one line, and overflow is clipped at the end. The weight is forced to Medium
 * over the pageTitle style. The lineHeight repeats that style's own value.
 */
internal val appTopBarTitle: @Composable BoxScope.(title: String) -> Unit = { title ->
    Text(
        text = title,
        color = AppColors.textPrimary,
        style = AppTypography.pageTitle,
        fontWeight = FontWeight.Medium,
        lineHeight = AppTypography.pageTitle.lineHeight,
        maxLines = 1,
    )
}

internal val brandSpacerMediumFirst: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(AppSpacing.medium)) }

/**
 * Has the same body as brandSpacerMediumFirst but is a separate lambda instance.
 */
internal val brandSpacerMediumSecond: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(AppSpacing.medium)) }

/**
 * A fixed 40 dp gap, not taken from the AppSpacing scale.
 */
internal val brandSpacer40: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(40.dp)) }
