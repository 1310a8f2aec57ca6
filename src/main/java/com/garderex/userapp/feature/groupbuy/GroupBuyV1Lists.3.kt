/*
 * Renders the group-buy activity list and the order-tab header. groupBuyActivities adds one
 * bordered card per activity to a lazy list. Each card works out its status from a clock adjusted
 * by state.serverOffsetMillis and hands that same time to its content. The activityTab value in
 * GroupBuyV1State decides whether cards are clickable and use the strong shadow.
 * GroupBuyOrderHeader turns tab choices into GroupBuyV1Event.Orders events.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

fun LazyListScope.groupBuyActivities(
    state: GroupBuyV1State,
    onActivity: (id: Long) -> Unit,
) {
    // Keying by activity id keeps each item's remembered state attached to its activity when the
    // list changes, so ids must be unique within state.activities.
    items(
        items = state.activities,
        key = { it.id }
    ) { activity ->
        val nowMillis = rememberGroupBuyNow(state.serverOffsetMillis)
        val status = groupBuyActivityStatus(
            activity = activity,
            nowMillis = nowMillis
        )
        // Activities in the history tab are not clickable.
        GroupBuyCard(
            modifier = Modifier
                .border(
                    width = AppBorders.divider,
                    color = Color(0xFFECEEF1),
                    shape = AppShapes.card
                )
                .then(
                    if (state.activityTab != "HISTORY") {
                        // Only the exact string "HISTORY" turns clicks off, so any other tab
                        // value, including an unexpected one, gives a clickable card.
                        Modifier.clickable {
                            onActivity(activity.id)
                        }
                    } else {
                        Modifier
                    }
                ),
            strongShadow = state.activityTab != "HISTORY",
            horizontalPadding = 11.5.dp,
            verticalSpacing = 4.5.dp,
            verticalPadding = 12.5.dp
        ) {
            groupBuyActivityContent(
                activity = activity,
                status = status,
                nowMillis = nowMillis,
                state = state
            )
        }
    }
}

/**
 * Centers text within its line height without trimming, so the extra line spacing is split evenly
 * above and below single-line meta text.
 */
private val groupBuyListLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None
)

@Composable
@Suppress("SameParameterValue")
private fun GroupBuyActivityMeta(
    label: String,
    value: String,
    strongValue: Boolean = false,
) {
    val metaStyle = AppTypography.assistLabel.copy(
        fontSize = 11.sp,
        lineHeight = 14.75.sp,
        lineHeightStyle = groupBuyListLineHeight
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.25.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = Color(0xFF83878E),
            style = metaStyle
        )
        // weight(1f) lets the value take whatever width the label and the 6.25dp gap leave, and
        // End alignment pushes it to the right edge.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = if (strongValue) Color(0xFF575B62) else Color(0xFF555960),
            fontWeight = if (strongValue) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.End,
            style = metaStyle
        )
    }
}

@Composable
fun GroupBuyOrderHeader(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // remember(send) keeps the same onSelect lambda until send changes, and each selected tab
        // value is forwarded as an Orders event.
        GroupBuyTabs(
            tabs = groupBuyOrderTabs,
            selected = state.status,
            onSelect = remember(send) {
                { value: String ->
                    send(GroupBuyV1Event.Orders(value))
                }
            }
        )
        Spacer(Modifier.height(AppSpacing.compact))
    }
}
