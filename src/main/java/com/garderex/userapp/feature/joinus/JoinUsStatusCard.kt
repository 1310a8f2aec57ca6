/*
 * Renders a centered status layout: a tinted circular badge whose glyph depends on the tone, then
 * the title, the description and a full-width pill button that calls onAction. The card keeps no
 * state of its own beyond the remembered interaction source. The caller supplies the wording, the
 * tone and what the button does.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * This is exposed at top level so that hosting screens can paint behind the card, because the card
 * never applies it itself.
 */
val JoinUsApplicationPageBg = Color(0xFFF7F6F2)

@Composable
internal fun JoinUsStatusCard(
    title: String,
    description: String,
    tone: Color,
    action: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so anything it adds sits outside the full width and the
    // section padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(AppSpacing.section),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This fixed gap pushes the badge down no matter what the theme spacing is.
        Spacer(Modifier.height(54.dp))
        // The badge fills with the tone at 12% alpha, so the full-strength glyph stands out on a
        // faint tint of the same color.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(AppShapes.circle)
                .background(tone.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // The success tone shows a check mark, any other tone an exclamation mark.
            Text(
                text = if (tone == Color(0xFF52A447)) "✓" else "!",
                color = tone,
                fontWeight = FontWeight.Bold,
                style = AppTypography.largeAmount,
            )
        }
        Spacer(Modifier.height(AppSpacing.large))
        Text(title, color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = AppTypography.pageTitle)
        Spacer(Modifier.height(AppSpacing.small))
        // Centering keeps a wrapped, multi-line description lined up under the centered title.
        Text(
            text = description,
            color = AppColors.textHint,
            textAlign = TextAlign.Center,
            style = AppTypography.body,
        )
        Spacer(Modifier.height(AppSpacing.section))
        // The source is remembered so that it survives recomposition, and with indication set to
        // null a press shows no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        // Because heightIn only sets a minimum of 44.dp, a wrapped action label can make the
        // button taller but never shorter.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(AppShapes.pill)
                .background(AppColors.actionGold)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onAction,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(action, color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
        }
    }
}
