/*
 * Builds pieces of the address management screen: a fixed-size outlined action button, a centered
 * end-of-list marker, and a footer with the gold add button. Each takes sizes from
 * AddressManagementLayout or fixed dp values, and colors, shapes and type from the theme objects.
 * Each carries a test tag for UI tests, and clicks go through noRippleClickable with the caller's
 * lambda.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

private val Gold = AppColors.actionGold
/**
 * Internal rather than private, so other files in this module can reuse this primary text color.
 */
internal val TextDark = AppColors.textPrimary
private val TextHint = AppColors.textHint

/**
 * A fixed 64 by 28 dp box whose border color, text color and test tag come from the caller, so
 * differently styled buttons can share one layout. clip comes before border so both follow
 * largeCard.
 */
@Composable
private fun AddressActionButton(
    label: String,
    borderColor: Color,
    textColor: Color,
    testTag: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(64.dp, 28.dp)
            .testTag(testTag)
            .clip(AppShapes.largeCard)
            .border(AppBorders.standard, borderColor, AppShapes.largeCard)
            .noRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = textColor, style = AppTypography.hint, fontWeight = FontWeight.Bold)
    }
}

/**
 * heightIn sets only a minimum, so the row can grow if the hint text scales up. spacedBy with
 * CenterHorizontally keeps the two 80 dp rules and the label grouped in the middle.
 */
@Composable
fun AddressEndMarker() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AddressManagementLayout.endMarkerHeight)
            .testTag("address_end_marker"),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(80.dp).height(AppBorders.hairline).background(Color(0xFFCCCCCC)))
        Text("我也是有底线的", color = TextHint, style = AppTypography.hint, lineHeight = AppTypography.hint.lineHeight)
        Box(Modifier.width(80.dp).height(AppBorders.hairline).background(Color(0xFFCCCCCC)))
    }
}

/**
 * The outer box gives the footer its minimum height and padding. The inner pill fills the width
 * left after the horizontal padding and is at least 46 dp tall. clip precedes background so the
 * gold fill takes the pill shape.
 */
@Composable
private fun AddressManagementFooter(onAdd: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AddressManagementLayout.footerHeight)
            .padding(start = AppSpacing.large, top = AppSpacing.small, end = AppSpacing.large, bottom = AppSpacing.large),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .testTag("address_add")
                .clip(AppShapes.pill)
                .background(Gold)
                .noRippleClickable(onAdd),
            contentAlignment = Alignment.Center,
        ) {
            Text("添加新地址", color = TextDark, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold)
        }
    }
}
