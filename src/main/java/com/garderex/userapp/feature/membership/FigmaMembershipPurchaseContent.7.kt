/*
 * Builds private Compose pieces for a membership purchase screen: a renewal plan card, a
 * full-width gold action button and an agreement line. The plan card picks its border, fill, text
 * colours and badge from two flags, selected and enabled. The file-level colour values are shared,
 * so the card badge and the button use the same gold and brown. The caller supplies each
 * composable's modifier and callbacks; these pieces hold no state of their own.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

private val MembershipText = AppColors.textPrimary

private val MembershipGold = AppColors.actionGold

/**
 * MembershipBrown is the text colour on the gold fill of both the plan badge and the primary
 * button, so changing it restyles both.
 */
private val MembershipBrown = Color(0xFF5C3D1C)

@Composable
private fun RenewPlan(
    title: String,
    price: String,
    enabled: Boolean,
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    // Border colour: selected, then enabled, then disabled
    val border = if (selected) {
        Color(0xFFD8A727)
    } else if (enabled) {
        Color(0xFFE3DDD1)
    } else {
        Color(0xFFE5E5E5)
    }
    // A selected plan gets the stronger border width and a tinted fill. Clip runs before
    // background so the fill follows the card shape, and the border is drawn with that same shape.
    Column(
        modifier
            .clip(AppShapes.card)
            .background(if (selected) Color(0xFFFFF8E0) else Color.White)
            .border(if (selected) AppBorders.strong else AppBorders.standard, border, AppShapes.card)
            .padding(vertical = AppSpacing.large),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = if (enabled) MembershipText else Color(0xFFB8B8B8), fontWeight = FontWeight.Medium, style = AppTypography.hint)
        Text(price, color = if (enabled) Color(0xFFAA7C11) else Color(0xFFB8B8B8), fontWeight = FontWeight.Bold, style = AppTypography.pageTitle)
        // A disabled plan shows the "not yet open" label instead of the badge. Every enabled plan
        // shows the "recommended" badge, whether it is selected or not.
        if (!enabled) {
            Text("暂未开放", color = Color(0xFFAAAAAA), style = AppTypography.assistLabel)
        } else {
            Text(
                "推荐",
                modifier = Modifier.clip(AppShapes.circle).background(MembershipGold).padding(horizontal = AppSpacing.small, vertical = AppSpacing.micro),
                color = MembershipBrown,
                style = AppTypography.assistLabel
            )
        }
    }
}

@Composable
private fun MembershipPrimaryButton(text: String, onClick: () -> Unit) {
    // heightIn sets only a 56 dp minimum, so larger text can make the button taller. Clipping
    // before background keeps the gold fill inside the pill shape.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(AppShapes.pill)
            .background(MembershipGold)
            .membershipClickable(onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = MembershipBrown, fontWeight = FontWeight.Bold, style = AppTypography.button)
    }
}

@Composable
private fun AgreementText(onAgreement: () -> Unit) {
    // Only the second text part receives onAgreement; the leading phrase gets no callback.
    AppAgreementRow(
        true,
        null,
        parts = listOf(
            AppAgreementText("我已阅读并同意"),
            AppAgreementText("《SVIP会员服务协议》", onAgreement)
        )
    )
}
