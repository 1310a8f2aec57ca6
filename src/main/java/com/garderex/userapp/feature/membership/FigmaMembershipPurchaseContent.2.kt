/*
 * Builds the VIP purchase card used as a lazy-list item: a rounded panel with a benefits list, the
 * yearly price beside a struck-through original price, a purchase button and agreement text. It
 * holds no state; the caller supplies the price text and both click callbacks, and taps are only
 * forwarded to them.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

private val MembershipPageBg = Color(0xFFFAFAF6)
private val MembershipText = AppColors.textPrimary
private val MembershipSub = Color(0xFF7E7E7E)

// VIP upgrade list item: benefit section, package price and purchase actions.
@Composable
private fun LazyItemScope.vipUpgradeItem(
    price: String,
    onPurchaseClick: () -> Unit,
    onAgreementClick: () -> Unit
) {
    // Clip comes before background so the fill takes the bottom-sheet shape, and padding comes
    // after so content is inset without shrinking the filled area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.bottomSheet)
            .background(MembershipPageBg)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.section),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
        horizontalAlignment = Alignment.Start
    ) {
        MembershipSectionTitle("VIP尊享权益")
        Column(
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            horizontalAlignment = Alignment.Start
        ) {
            // One row per benefit, in list order; an empty list leaves an empty column that still
            // takes a gap in the outer spacing.
            purchaseBenefits.forEach { benefit -> PurchaseBenefitRow(benefit) }
        }
        MembershipSectionTitle("尊享超值套餐")
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Bottom alignment sets the small unit text against the base of the large price, and
            // the unit's bottom padding lifts it slightly off that edge.
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start
            ) {
                // The price is shown as passed, with no formatting, so "365" renders as 365元/年.
                Text(
                    text = price,
                    color = Color(0xFFAA7C11),
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.largeAmount
                )
                Text(
                    text = "元/年",
                    color = MembershipText,
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.sectionTitle,
                    modifier = Modifier.padding(bottom = AppSpacing.tiny)
                )
            }
            // A fixed literal, so it does not follow changes to the passed price.
            Text(
                text = "原价 ¥540/年",
                color = MembershipSub,
                style = AppTypography.hint,
                textDecoration = TextDecoration.LineThrough
            )
        }

        // Purchase and agreement handling happen in the callbacks, outside this item.
        AppSubmitButton(text = "立即开通VIP", onClick = onPurchaseClick)

        AgreementText(onAgreementClick)
    }
}
