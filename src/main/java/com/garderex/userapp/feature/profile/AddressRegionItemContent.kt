/*
 * Draws one row of an address region picker: a lazy list calls the instance with an index, and the
 * row shows that region's name and reports taps back through onSelect with the same index.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.AddressRegion

internal class AddressRegionItemContent(
    private val items: List<AddressRegion>,
    private val level: String,
    private val onSelect: (Int) -> Unit,
    private val selectedIndex: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or the lookup throws.
        val item = items[index]
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .testTag("address_region_option_${level}_$index")
                .noRippleClickable { onSelect(index) },
            contentAlignment = Alignment.Center
        ) {
            Text(
                item.name,
                style = AppTypography.body,
                color = if (selectedIndex == index) AppColors.textGold else TextDark,
                fontWeight = if (selectedIndex == index) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1
            )
        }
    }
}
