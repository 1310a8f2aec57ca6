/*
 * Bottom sheet for choosing a pickup reservation date. It lays out every day from the first to the
 * last available date ("yyyy-MM-dd") four to a row; days the server did not offer are greyed and
 * only reported through onUnavailableDateClick. The picked date is kept here until onConfirm.
 */
package com.garderex.userapp.feature.goldbar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun PickupDatePickerSheet(
    availableDates: List<String>,
    isLoading: Boolean,
    onUnavailableDateClick: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var selected by remember(availableDates) { mutableStateOf<String?>(null) }
    val days = remember(availableDates) { pickupDateRange(availableDates) }
    Box(Modifier.fillMaxSize().background(Color(0x80000000)).clickable(onClick = onDismiss)) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(AppShapes.dialog)
                .background(AppColors.surface)
                .clickable(enabled = false) {}
                .navigationBarsPadding()
                .padding(AppSpacing.large)
                .testTag("pickup_date_picker"),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            Text("选择预约提货日期", color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            if (isLoading) {
                Box(Modifier.fillMaxWidth().heightIn(min = 120.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = AppColors.themePrimary) }
            } else {
                days.chunked(4).forEach { week ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                        week.forEach { date ->
                            val available = date in availableDates
                            val active = date == selected
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 40.dp)
                                    .clip(AppShapes.tag)
                                    .background(if (active) AppColors.themePrimary else if (available) Color(0xFFFFFAED) else Color(0xFFF5F5F5))
                                    .clickable { if (available) selected = date else onUnavailableDateClick(date) }
                                    .testTag("pickup_date_$date"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(date.substringAfter('-'), color = if (available) AppColors.textPrimary else AppColors.textHint, style = AppTypography.body)
                            }
                        }
                        repeat(4 - week.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
            AppSubmitActions(
                primary = AppSubmitAction("确认预约", { selected?.let(onConfirm) }, enabled = selected != null, modifier = Modifier.testTag("pickup_date_confirm")),
                secondary = AppSubmitAction("取消", onDismiss),
            )
        }
    }
}

// Every day from the earliest to the latest given date; unparsable entries are left out.
private fun pickupDateRange(dates: List<String>): List<String> {
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
    val parsed = dates.mapNotNull { runCatching { format.parse(it) }.getOrNull() }.sorted()
    if (parsed.isEmpty()) return emptyList()
    val calendar = Calendar.getInstance().apply { time = parsed.first() }
    val result = mutableListOf<String>()
    while (!calendar.time.after(parsed.last())) {
        result += format.format(calendar.time)
        calendar.add(Calendar.DAY_OF_MONTH, 1)
    }
    return result
}
