/*
 * Draws one scrolling column of region names for a cascading address picker, and turns a stored
 * region string back into picker positions. AddressRegionColumn is a RowScope extension, so
 * several columns laid side by side share the row width equally. A tap reports only the tapped
 * index through noRippleClickable. resolveAddressRegionIndices looks up province, then city, then
 * district, and each level searches only the children of the entry chosen one level above.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTextStyle
import com.garderex.userapp.domain.model.AddressRegion

/**
 * Only the item whose index equals selectedIndex gets the cream background and bold label, so an
 * index outside the list highlights nothing.
 */
@Composable
private fun RowScope.AddressRegionColumn(
    level: String,
    options: List<AddressRegion>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    // weight(1f) gives each sibling column an equal share of the row, and the fixed 220dp height
    // lets each column scroll on its own.
    LazyColumn(
        modifier = Modifier
            .weight(1f)
            .height(220.dp),
        contentPadding = PaddingValues(vertical = AppSpacing.tiny)
    ) {
        itemsIndexed(options) { i, r ->
            val selected = i == selectedIndex
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClickable { onSelect(i) }
                    .background(if (selected) AppColors.Cream else Color.Transparent)
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center
            ) {
                AppText(
                    r.name,
                    style = AppTextStyle.Body,
                    color = if (selected) AppColors.Label else AppColors.Text,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}

// 将 currentRegion 解析为 (省, 市, 区/县) 在当前列表中的索引，找不到的一级取 0
fun resolveAddressRegionIndices(regions: List<AddressRegion>, currentRegion: String): Triple<Int, Int, Int> {
    // Splits on a full-width comma, ASCII comma, hyphen or space and drops blanks, so "A, B - C"
    // gives [A, B, C].
    val parts = currentRegion.split('，', ',', '-', ' ').map { it.trim() }.filter { it.isNotEmpty() }
    // indexOfFirst returns -1 when nothing matches, and coerceAtLeast(0) turns that into the first
    // entry, so the city search then runs inside that first province.
    val pi = regions.indexOfFirst { it.name == parts.getOrNull(0) }.coerceAtLeast(0)
    // If regions is empty, getOrNull gives null and orEmpty gives an empty list, so the result is
    // always (0, 0, 0).
    val cities = regions.getOrNull(pi)?.children.orEmpty()
    val ci = cities.indexOfFirst { it.name == parts.getOrNull(1) }.coerceAtLeast(0)
    val districts = cities.getOrNull(ci)?.children.orEmpty()
    val di = districts.indexOfFirst { it.name == parts.getOrNull(2) }.coerceAtLeast(0)
    return Triple(pi, ci, di)
}

/**
 * remember keeps one interaction source across recompositions, and indication = null removes the
 * ripple.
 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick
    )
