/*
 * Builds two Compose pieces for group-buy screens: a two-column label and value row whose text
 * styles and colors follow its flags, and an image box that shows a fixed icon instead of the
 * picture when the URL is blank or loading fails.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_spec_icon

@Composable
fun GroupBuyRow(
    label: String,
    value: String,
    emphasize: Boolean = false,
    compact: Boolean = false,
    style: TextStyle? = null,
    labelColor: Color = AppColors.textSecondary,
    valueColor: Color? = null,
) {
    // A non-null style overrides both columns; otherwise emphasize wins over compact for the
    // label, so emphasize=true and compact=true give sectionTitle for the label but assistLabel
    // for the value.
    val labelStyle = style ?: when {
        emphasize -> AppTypography.sectionTitle
        compact -> AppTypography.assistLabel
        else -> AppTypography.body
    }
    // The value style ignores emphasize; emphasis on the value shows only through the gold color
    // below, unless valueColor is given.
    val valueStyle = style ?: if (compact) AppTypography.assistLabel else AppTypography.body
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // Both texts take weight 1f, so each gets half the row width, and long text wraps inside
        // its half.
        Text(label, color = labelColor, style = labelStyle, modifier = Modifier.weight(1f))
        Text(
            value,
            color = valueColor ?: if (emphasize) AppColors.textGold else AppColors.textPrimary,
            style = valueStyle,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
fun GroupBuyImage(url: String, modifier: Modifier) {
    // Keying remember on url resets the failure flag whenever the URL changes, so a new URL gets a
    // fresh load attempt.
    val failed = remember(url) { mutableStateOf(false) }
    Box(
        modifier = modifier.clip(AppShapes.card).background(AppColors.surfaceMuted),
        contentAlignment = Alignment.Center,
    ) {
        // Placeholder icon when there is no URL or the image failed to load.
        if (url.isBlank() || failed.value) {
            // The icon stays 32 dp and centered whatever size the caller's modifier gives the box.
            Image(
                painter = painterResource(Res.drawable.group_spec_icon),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
            )
        } else {
            // On a load error the flag flips, and the next recomposition shows the placeholder;
            // Crop fills the box clipped to the card shape.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { failed.value = true },
            )
        }
    }
}
