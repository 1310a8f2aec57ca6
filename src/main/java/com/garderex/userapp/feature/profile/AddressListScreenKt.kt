/*
 * Renders the body of a three-level region picker: a header row with cancel, a title and confirm,
 * then either a spinner, a tap-to-retry message, or three side-by-side columns for province, city
 * and district. Selection lives in three MutableState<Int> holders owned by the caller and is read
 * and written only through the selected…Index and setSelected…Index helpers. The caller also
 * supplies the province, city and district lists. Choosing a higher level resets the lower indices
 * to 0. Confirm hands the names of the current path to confirmRegionSelection along with the city
 * list and city index state.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.AddressRegion

// This file shows part of the class AddressListScreenKt. It holds the content of the
// region picker bottom sheet: the cancel and confirm actions, the three region columns,
// and the loading and empty states. Members used here but declared in other parts:
//   @Composable private fun AddressDivider()
//   private fun selectedProvinceIndex(state: MutableState<Int>): Int
//   private fun selectedCityIndex(state: MutableState<Int>): Int
//   private fun selectedDistrictIndex(state: MutableState<Int>): Int
//   private fun setSelectedProvinceIndex(state: MutableState<Int>, index: Int)
//   private fun setSelectedCityIndex(state: MutableState<Int>, index: Int)
//   private fun setSelectedDistrictIndex(state: MutableState<Int>, index: Int)
//   private fun confirmRegionSelection(names: List<String>, onConfirm: (List<String>, List<AddressRegion>) -> Unit, cities: List<AddressRegion>, cityIndex: MutableState<Int>)
//   @Composable private fun AddressRegionColumn(scope: RowScope, title: String, regions: List<AddressRegion>, selectedIndex: Int, onSelect: (Int) -> Unit)
//   @Composable internal fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier
private val Gold = AppColors.actionGold
private val TextDark = AppColors.textPrimary
private val TextHint = AppColors.textHint

// Content of the region picker sheet, shown inside OrderBottomSheet.
@Composable
private fun ColumnScope.AddressRegionPickerSheetContent(
    isLoading: Boolean,
    provinces: List<AddressRegion>,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    cities: List<AddressRegion>,
    districts: List<AddressRegion>,
    onConfirm: (List<String>, List<AddressRegion>) -> Unit,
    cityIndexState: MutableState<Int>,
    provinceIndexState: MutableState<Int>,
    districtIndexState: MutableState<Int>
) {
    // The test tag on this outer column is the handle UI tests use to find the whole picker.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("address_region_picker")
            .padding(bottom = AppSpacing.medium)
    ) {
        // SpaceBetween pins cancel to the left edge and confirm to the right, with the title
        // centred between them; the 52.dp minimum keeps the tap targets from shrinking.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .padding(horizontal = AppSpacing.large),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "取消",
                modifier = Modifier.noRippleClickable(onCancel),
                color = TextHint,
                style = AppTypography.compactAction
            )
            Text(
                "选择所在地区",
                color = TextDark,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle
            )
            // The path is rebuilt on every composition from the three indices. getOrNull turns an
            // index beyond its list into null, and listOfNotNull drops it. For example, with
            // province index 1 valid but an empty city list, the path has one name.
            val selectedPath = listOfNotNull(
                provinces.getOrNull(selectedProvinceIndex(provinceIndexState))?.name,
                cities.getOrNull(selectedCityIndex(cityIndexState))?.name,
                districts.getOrNull(selectedDistrictIndex(districtIndexState))?.name
            )
            // The confirm text stays clickable whatever the path length. Only its colour signals
            // completeness.
            Text(
                "确定",
                modifier = Modifier.noRippleClickable {
                    // selectedPath is captured at composition, so the click sends the names that
                    // were on screen when it was last drawn.
                    confirmRegionSelection(selectedPath, onConfirm, cities, cityIndexState)
                },
                color = if (selectedPath.size == 3) {
                    AppColors.textGold
                } else {
                    TextHint
                },
                fontWeight = FontWeight.Bold,
                style = AppTypography.body
            )
        }
        AddressDivider()
        // The order of branches matters: loading is tested first, so an empty province list during
        // a load shows the spinner rather than the retry message.
        when {
            isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppSizes.progress),
                        color = Gold,
                        strokeWidth = AppBorders.progress
                    )
                }
            }
            // Reached only when loading has finished with no provinces. The whole 220.dp area
            // calls onRetry when tapped.
            provinces.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 220.dp)
                        .noRippleClickable(onRetry),
                    contentAlignment = Alignment.Center
                ) {
                    Text("地区加载失败，点击重试", color = TextHint, style = AppTypography.body)
                }
            }
            else -> {
                // Fixed 220.dp height matches the loading box, so the sheet does not change size
                // when data arrives.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .padding(horizontal = AppSpacing.small),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    AddressRegionColumn(
                        scope = this,
                        title = "province",
                        regions = provinces,
                        selectedIndex = selectedProvinceIndex(provinceIndexState)
                    ) { index ->
                        setSelectedProvinceIndex(provinceIndexState, index)
                        // Changing province resets city and district to the first entry. A stale
                        // city index could point past the end of the next city list or at an
                        // unrelated city. For example, moving from province 2 to 5 leaves city and
                        // district at 0.
                        setSelectedCityIndex(cityIndexState, 0)
                        setSelectedDistrictIndex(districtIndexState, 0)
                    }
                    AddressRegionColumn(
                        scope = this,
                        title = "city",
                        regions = cities,
                        selectedIndex = selectedCityIndex(cityIndexState)
                    ) { index ->
                        setSelectedCityIndex(cityIndexState, index)
                        // A new city invalidates the old district choice, so district goes back to
                        // 0. The province is left as it was.
                        setSelectedDistrictIndex(districtIndexState, 0)
                    }
                    // The district handler touches only its own index, since nothing sits below
                    // it.
                    AddressRegionColumn(
                        scope = this,
                        title = "district",
                        regions = districts,
                        selectedIndex = selectedDistrictIndex(districtIndexState)
                    ) { index ->
                        setSelectedDistrictIndex(districtIndexState, index)
                    }
                }
            }
        }
    }
}
