/*
 * Renders a business message in the private chat as a card with an order icon, a bold title, an
 * optional two-line detail and an optional action label. The card is tappable only when the
 * presentation has a route. The action label's color shows whether the card reacts to a tap: gold
 * when a route exists, hint color otherwise.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.side_icon_order

private val ChatTextDark = AppColors.textBody
private val ChatTextHint = AppColors.textHint

// Card for a business message; when it has a route, tapping it opens the linked
// customer business navigation, or the route itself if there is none.
@Composable
private fun BusinessMessageCard(
    presentation: BusinessMessagePresentation,
    onOpen: (String) -> Unit,
) {
    // Clipping comes before the background so the surface fill takes the card shape. The click
    // modifier comes before the padding so the padded area also takes taps.
    Row(
        modifier = Modifier
            .widthIn(max = 250.dp)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .then(presentation.route?.let { route ->
                Modifier.noRippleClickable {
                    val navigation = presentation.navigation
                    // Once a navigation is present, the route only decides whether the card can be
                    // tapped; it is not passed to onOpen.
                    if (navigation != null) openCustomerBusinessNavigation(navigation, onOpen) else onOpen(route)
                }
            } ?: Modifier)
            .padding(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description marks the icon as decorative for accessibility.
        Image(painterResource(Res.drawable.side_icon_order), null, Modifier.size(42.dp))
        Spacer(Modifier.width(AppSpacing.small))
        // The weight lets the text take whatever width the 42dp icon and spacer leave inside the
        // 250dp cap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(presentation.title, color = ChatTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            // A detail that is empty or only whitespace is skipped together with its spacer.
            if (presentation.detail.isNotBlank()) {
                Spacer(Modifier.height(AppSpacing.tiny))
                Text(presentation.detail, color = ChatTextHint, maxLines = 2, style = AppTypography.hint)
            }
            presentation.action?.let { action ->
                Spacer(Modifier.height(AppSpacing.tiny))
                Text(
                    action,
                    color = if (presentation.route != null) AppColors.textGold else ChatTextHint,
                    style = AppTypography.hint,
                )
            }
        }
    }
}
