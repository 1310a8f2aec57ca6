/*
 * Shows a three-column province, city and county picker inside an OrderBottomSheet. The city and
 * county lists are derived on every recomposition from the currently selected indices. Selection
 * lives in three remembered indices, seeded from the Triple returned by
 * resolveAddressRegionIndices. Picking in a higher column resets the lower columns to zero, so
 * their indices start over within the new child list. Confirming joins the three names and passes
 * them, with the county code, to onConfirm.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.domain.model.AddressRegion
import com.garderex.userapp.feature.order.OrderBottomSheet

// Bottom sheet for picking province, city and county; selection is reset when regions or currentRegion change.
@Composable
fun AddressRegionPickerSheet(
    regions: List<AddressRegion>,
    loading: Boolean,
    currentRegion: String,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (String, Long) -> Unit
) {
    // The keys match the index states below, so new regions or a new currentRegion reseed all
    // three indices together.
    val initialSelection = remember(regions, currentRegion) { resolveAddressRegionIndices(regions, currentRegion) }
    // The user's picks survive recomposition and are only replaced when a key changes.
    var provinceIndex by remember(regions, currentRegion) { mutableStateOf(initialSelection.first) }
    var cityIndex by remember(regions, currentRegion) { mutableStateOf(initialSelection.second) }
    var countyIndex by remember(regions, currentRegion) { mutableStateOf(initialSelection.third) }
    // Through getOrNull and orEmpty, an index outside the list, such as any index when regions is
    // empty, gives empty city and county lists instead of throwing.
    val cities = regions.getOrNull(provinceIndex)?.children.orEmpty()
    val counties = cities.getOrNull(cityIndex)?.children.orEmpty()
    OrderBottomSheet(onDismiss = onDismiss) {
        // A loading message shows only while nothing has arrived yet. If data is present, the hint
        // shows even during a reload.
        if (loading && regions.isEmpty()) {
            Text(
                text = "地区加载中...",
                color = ZkColors.security,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            Text(
                text = "使用系统地区数据，默认江苏省 / 连云港市 / 赣榆区。",
                color = ZkColors.security,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Choosing province 2 while city 5 and county 3 are selected sets both lower
                // indices to 0. The cities are then read from regions[2].
                RegionNumberPicker(
                    title = "省/市",
                    values = regions.map { it.name },
                    selectedIndex = provinceIndex,
                    onValueChange = {
                        provinceIndex = it
                        cityIndex = 0
                        countyIndex = 0
                    }
                )
            }
            Column(Modifier.weight(1f)) {
                // A city change clears only the county index, because the province list does not
                // depend on it.
                RegionNumberPicker(
                    title = "市",
                    values = cities.map { it.name },
                    selectedIndex = cityIndex,
                    onValueChange = {
                        cityIndex = it
                        countyIndex = 0
                    }
                )
            }
            Column(Modifier.weight(1f)) {
                RegionNumberPicker(
                    title = "区/县",
                    values = counties.map { it.name },
                    selectedIndex = countyIndex,
                    onValueChange = { countyIndex = it }
                )
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                Text("取消", color = ZkColors.glove, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(10.dp))
            // If nothing has loaded yet, the click retries instead of saving.
            TextButton(
                onClick = {
                    if (loading && regions.isEmpty()) {
                        onRetry()
                        return@TextButton
                    }
                    val province = regions.getOrNull(provinceIndex)
                    val city = cities.getOrNull(cityIndex)
                    val county = counties.getOrNull(countyIndex)
                    if (province != null && city != null && county != null) {
                        // Province, city and county names such as A, B and C become "A / B / C".
                        // Nothing is sent when any of the three lookups misses.
                        onConfirm(listOf(province.name, city.name, county.name).joinToString(" / "), county.code)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !loading || regions.isNotEmpty(),
                colors = ButtonDefaults.textButtonColors(contentColor = ZkColors.tideDeep, disabledContentColor = ZkColors.figure)
            ) {
                // The label follows the same loading-and-empty test as the click handler and the
                // enabled flag.
                Text(if (loading && regions.isEmpty()) "暂无数据" else "保存", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
