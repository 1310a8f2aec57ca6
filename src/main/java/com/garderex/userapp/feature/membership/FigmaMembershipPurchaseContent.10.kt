/*
 * Renders one selectable payment-method row for the membership purchase screen, with helpers for
 * money and count text. The caller owns the selection: it passes `checked` and reacts in
 * `onClick`, and the row never changes its own state. Each row stacks an icon, a title, a round
 * check indicator and a thin divider below.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_membership_check_vector

/**
 * Shared colours; the brown tints the check mark so it shows against the gold fill.
 */
private val MembershipText = AppColors.textPrimary
private val MembershipGold = AppColors.actionGold
private val MembershipBrown = Color(0xFF5C3D1C)

@Composable
private fun PaymentMethodRow(resource: DrawableResource, title: String, checked: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // Clickable is applied before padding, so the whole row, padding included, takes taps. The
        // 68dp minimum height keeps the tap area tall.
        Row(
            membershipClickable(Modifier.fillMaxWidth().heightIn(min = 68.dp), onClick).padding(horizontal = AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(resource), title, Modifier.size(36.dp))
            Spacer(Modifier.width(AppSpacing.medium))
            // Weight 1f lets the title take all the leftover width, which pushes the indicator to
            // the far right.
            Text(title, color = MembershipText, style = AppTypography.sectionTitle, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            // When checked, border and background are both gold, so the circle looks filled;
            // unchecked, it is a grey outline over transparent.
            Box(
                Modifier.size(22.dp).clip(AppShapes.circle).border(AppBorders.strong, if (checked) MembershipGold else Color(0xFFD0C9BC), AppShapes.circle)
                    .background(if (checked) MembershipGold else Color.Transparent),
                contentAlignment = Alignment.Center,
            ) {
                // The check mark is composed only when checked, and it has no content description
                // because the title already labels the row.
                if (checked) Image(
                    painterResource(Res.drawable.figma_membership_check_vector),
                    null,
                    Modifier.size(10.dp),
                    colorFilter = ColorFilter.tint(MembershipBrown),
                )
            }
        }
        // The divider sits under every row, including the last, because each row draws its own.
        Box(Modifier.fillMaxWidth().height(AppBorders.divider).background(Color(0xFFF2EFE9)))
    }
}

// Clickable without a ripple indication.
@Composable private fun membershipClickable(modifier: Modifier, onClick: () -> Unit): Modifier {
    // Remembering the source keeps the same interaction source across recompositions at this call
    // site.
    val source = remember { MutableInteractionSource() }
    return modifier.clickable(interactionSource = source, indication = null, onClick = onClick)
}

// Groups the digits in threes from the right, separated by commas.
private fun formatCount(value: Int) = value.toString().reversed().chunked(3).joinToString(",").reversed()

// Formats with two decimals; unparsable or negative amounts become 0.00.
private fun String.asMoneyAmount(): String {
    // Scales to whole cents and rounds, so "9.999" gives 999.9, which becomes 1000 cents, and
    // "abc" gives 0.
    val cents = ((this.toDoubleOrNull() ?: 0.0) * 100).roundToInt().coerceAtLeast(0)
    // Splits the cents into units and a two-digit remainder, so 1005 becomes "10.05".
    return "${cents / 100}.${(cents % 100).toString().padStart(2, '0')}"
}
