/*
 * Builds the group-buy list UI in Compose: an extension that adds one clickable card per order to
 * a lazy list, a horizontally scrolling tab strip, and a shared card container. Orders flow from
 * GroupBuyV1State into GroupBuyCard, which wraps GroupBuyOrderContent. Tabs are value/label pairs:
 * selection compares the value with the selected one and reports that value back. GroupBuyCard
 * supplies outer padding, shadow, clipping and background, then runs the caller's content.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

fun LazyListScope.groupBuyOrders(
    state: GroupBuyV1State,
    onOrder: (String) -> Unit,
) {
    // Keying by order number keeps each row's remembered state with its order when the list
    // changes; Compose requires these keys to be unique, so duplicate order numbers fail.
    items(state.orders, key = { it.no }) { order ->
        val now = rememberGroupBuyNow(state.serverOffsetMillis)
        // Keyed on onOrder and order, so the click lambda is rebuilt only when either changes,
        // keeping the clickable modifier stable across recompositions.
        val onClick = remember(onOrder, order) { { onOrder(order.no) } }
        // Flat variant: with elevated false the shadow uses AppElevation.none, and no content
        // spacing plus a tiny gap packs order cards tightly.
        GroupBuyCard(
            modifier = Modifier.clickable(onClick = onClick),
            elevated = false,
            contentPadding = 13.5.dp,
            gap = AppSpacing.tiny,
            horizontalPadding = 12.5.dp,
            contentSpacing = AppSpacing.none,
        ) { GroupBuyOrderContent(order, now) }
    }
}

@Composable
fun GroupBuyTabs(
    tabs: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface),
        contentPadding = PaddingValues(horizontal = AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each Pair splits into (value, label): value is compared with selected and passed to
        // onSelect, while label is only displayed. Two tabs with the same value would both show as
        // selected.
        itemsIndexed(tabs) { _, (value, label) ->
            GroupBuyTabItem(label, value == selected) { onSelect(value) }
        }
    }
}

@Composable
fun GroupBuyCard(
    title: String = "",
    modifier: Modifier = Modifier,
    elevated: Boolean = true,
    contentPadding: Dp = AppSpacing.cardContent,
    gap: Dp = AppSpacing.compact,
    horizontalPadding: Dp = AppSpacing.medium,
    contentSpacing: Dp = AppSpacing.small,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        // The caller's modifier applies inside the card surface, before the content padding.
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding, vertical = gap)
            .shadow(
                elevation = if (elevated) AppElevation.low else AppElevation.none,
                shape = AppShapes.card,
                ambientColor = Color(0xFF1F2329).copy(alpha = 0.055f),
                spotColor = Color(0xFF1F2329).copy(alpha = 0.055f),
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .then(modifier)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(contentSpacing),
    ) {
        // Blank titles, including whitespace-only ones, add no header, so the default empty title
        // gives a card with only its content.
        if (!title.isBlank()) {
            Text(text = title, color = AppColors.textPrimary, style = AppTypography.sectionTitle)
        }
        content()
    }
}
