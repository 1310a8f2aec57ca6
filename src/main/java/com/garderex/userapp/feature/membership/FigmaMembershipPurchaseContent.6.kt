/*
 * Defines the data passed to a membership purchase screen and the private Compose pieces that draw
 * parts of it: a centred section heading, a benefit card and a question-and-answer card. Each
 * composable takes one value, holds no state, and styles it with the shared theme objects plus the
 * two colours declared below. Callers decide which items to show, their order and the layout
 * around them.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

data class PurchaseOption(
    val id: String,
    val proName: String,
    val amount: Double,
    val subTitle: String
)

/**
 * The icon is a compose-resources drawable, resolved into a painter only when PurchaseBenefitRow
 * draws it.
 */
data class PurchaseBenefit(
    val icon: DrawableResource,
    val title: String,
    val detail: String
)

/**
 * PurchaseQaRow shows q above a.
 */
data class PurchaseQa(val q: String, val a: String)

/**
 * MembershipText follows the theme's primary text colour, while MembershipSub is a fixed grey used
 * for secondary lines in both cards.
 */
private val MembershipText = AppColors.textPrimary
private val MembershipSub = Color(0xFF7E7E7E)

@Composable
private fun MembershipSectionTitle(s: String) {
    // The title sits centred between two 40dp gold rules whose thickness comes from
    // AppBorders.divider; the horizontal padding on the text keeps the rules from touching it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(40.dp).height(AppBorders.divider).background(Color(0xFFCCA84A)))
        Text(
            text = s,
            modifier = Modifier.padding(horizontal = AppSpacing.medium),
            color = MembershipText,
            fontWeight = FontWeight.Bold,
            style = AppTypography.sectionTitle
        )
        Box(Modifier.width(40.dp).height(AppBorders.divider).background(Color(0xFFCCA84A)))
    }
}

@Composable
private fun PurchaseBenefitRow(benefit: PurchaseBenefit) {
    // Clip comes before background so the fill follows the largeCard corners, and padding comes
    // last so the content sits inside the border. The 64dp minimum height keeps a one-line entry
    // as tall as the icon row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .border(AppBorders.standard, Color(0xFFF2EFE9), AppShapes.largeCard)
            .padding(AppSpacing.medium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the title and detail.
        Image(
            painter = painterResource(benefit.icon),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // With weight(1f) the text column takes all width left after the 40dp icon and spacer, so
        // long details wrap instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
            horizontalAlignment = Alignment.Start
        ) {
            // Fixed line heights of 17sp here and 14sp below keep the two lines tightly stacked
            // whatever the base styles set.
            Text(
                text = benefit.title,
                color = MembershipText,
                style = AppTypography.body.copy(fontWeight = FontWeight.Bold, lineHeight = 17.sp)
            )
            Text(
                text = benefit.detail,
                color = MembershipSub,
                style = AppTypography.hint.copy(lineHeight = 14.sp)
            )
        }
    }
}

@Composable
private fun PurchaseQaRow(qa: PurchaseQa) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.radiusButton))
            .background(AppColors.surface)
            .border(AppBorders.standard, Color(0xFFB9B9CA), RoundedCornerShape(AppShapes.radiusButton))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every entry gets the same 32dp tinted badge holding a bullet, whatever the question.
        Box(Modifier.size(32.dp).clip(AppShapes.input).background(AppColors.primaryLight), contentAlignment = Alignment.Center) {
            Text(text = "•", color = MembershipText, fontSize = 12.sp)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.micro)
        ) {
            // The question is drawn at 14sp in grey and the answer in the default body style and
            // primary colour, so the answer carries more weight.
            Text(text = qa.q, color = MembershipSub, style = AppTypography.body.copy(fontSize = 14.sp))
            Text(text = qa.a, color = MembershipText, style = AppTypography.body)
        }
    }
}
