/*
 * Two private building blocks for the group-buy detail screen: a pill-shaped action button and a
 * tappable selector row. Both draw with the shared groupGold, groupText and groupHint colours and
 * attach taps through detailClick, so changing those values restyles both pieces together.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_go_icon

/**
 * The gold flag picks both the fill and the text colour, while enabled alone decides whether taps
 * are handled.
 */
@Composable
private fun GroupDetailActionButton(
    text: String,
    loading: Boolean,
    gold: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The clip comes before the background so the gold or grey fill takes the pill shape, and
    // heightIn keeps the button at least 44dp tall.
    Box(
        modifier
            .heightIn(min = 44.dp)
            .clip(AppShapes.pill)
            .background(if (gold) groupGold else Color(0xFFCCCCCC))
            // Clickable only while enabled
            .let { if (enabled) detailClick(it, onClick) else it },
        contentAlignment = Alignment.Center
    ) {
        // While loading, a fixed 20dp white spinner replaces the label, so the button keeps its
        // height and width.
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), Color.White, strokeWidth = AppBorders.progress)
        } else {
            Text(
                text,
                color = if (gold) groupText else groupHint,
                fontWeight = FontWeight.Bold,
                style = AppTypography.button
            )
        }
    }
}

@Composable
private fun GroupDetailSelector(icon: DrawableResource, label: String, value: String, onClick: () -> Unit) {
    // detailClick wraps the full-width row, so a tap anywhere on it fires onClick.
    Row(
        detailClick(Modifier.fillMaxWidth().heightIn(min = 44.dp), onClick),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        Image(painterResource(icon), null, Modifier.size(16.dp))
        Spacer(Modifier.width(AppSpacing.small))
        // weight(1f) gives the label all spare width, pushing the value and arrow to the right
        // edge.
        Text(label, Modifier.weight(1f), color = groupText, style = AppTypography.body)
        // Only an exact match with the placeholder string shows the hint colour; long values stay
        // on one line with an ellipsis.
        Text(
            value,
            color = if (value == "请选择规格") groupHint else groupText,
            style = AppTypography.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(Modifier.width(AppSpacing.small))
        Image(painterResource(Res.drawable.group_go_icon), null, Modifier.size(16.dp))
    }
}
