/*
 * Builds the parts of a withdrawal form in Compose: a rounded card section that stacks its
 * children, a bold section title, and a clickable row for the chosen payout account. The row takes
 * a nullable UserAccount, picks an icon and label from its type, masks its number through
 * maskAccount, and passes taps to the caller's onClick. All three parts share the WithdrawText
 * color and the theme's spacing, shapes and typography.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.UserAccount
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.shop_bank
import userapp.shared.generated.resources.shop_go
import userapp.shared.generated.resources.zfb_icon

/**
 * One primary text color is shared by the section title and the account label, so both change
 * together.
 */
private val WithdrawText = AppColors.textPrimary

@Composable
private fun WithdrawSection(content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the surface fill takes the card's rounded shape, and padding
    // comes last so it insets the content rather than the fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.cardContent),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = WithdrawText, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
}

@Composable
private fun AccountRow(account: UserAccount?, onClick: () -> Unit) {
    // The click handler comes before padding, so taps on the padded edge count too, and heightIn
    // keeps the row at least 42 dp tall even when it only shows the placeholder.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp).clip(AppShapes.input)
            .background(AppColors.surfaceMuted).noRippleClickable(onClick)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no account, the placeholder prompt takes the weighted space, which keeps the
        // chevron at the right edge.
        if (account == null) {
            Text("未选择账户，请添加", modifier = Modifier.weight(1f), color = AppColors.textSecondary, style = AppTypography.body)
        } else {
            // Weight 1f makes this group fill all the width to the left of the chevron.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Only the type "bank" shows shop_bank; every other type, including unknown ones,
                // shows zfb_icon.
                Image(
                    painter = painterResource(if (account.type == "bank") Res.drawable.shop_bank else Res.drawable.zfb_icon),
                    contentDescription = null,
                    modifier = Modifier.size(AppSizes.icon),
                )
                Spacer(modifier = Modifier.width(AppSpacing.tiny))
                // Bank accounts show the bank name when present; all others show the account name.
                Text(
                    if (account.type == "bank") account.bankName ?: account.name else account.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = WithdrawText,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.body,
                )
                Spacer(modifier = Modifier.width(AppSpacing.tiny))
                // The masked number has no weight, so it keeps its full width while the name
                // before it ellipsizes first.
                Text(maskAccount(account.number), color = AppColors.textSecondary, style = AppTypography.body)
            }
        }
        Spacer(modifier = Modifier.width(AppSpacing.tiny))
        Image(painter = painterResource(Res.drawable.shop_go), contentDescription = null, modifier = Modifier.size(AppSizes.iconSmall))
    }
}

/**
 * Keeps the first four and last four characters around "***", so "6222021234567890" becomes
 * "6222***7890". Numbers of eight or fewer characters, including empty ones, come back unchanged,
 * since the first and last four would already cover every character.
 */
private fun maskAccount(number: String): String {
    if (number.length <= 8) {
        return number
    }
    return "${number.take(4)}***${number.takeLast(4)}"
}
