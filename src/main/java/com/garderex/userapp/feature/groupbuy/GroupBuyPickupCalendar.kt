/*
 * Shows a pickup-date chooser for a group-buy order. While dates are loading, failed, or none
 * could be parsed, it shows a status dialog with retry; otherwise it shows a date picker limited
 * to the offered days. Each date string is turned into UTC-midnight millis, and that one map
 * decides which days can be picked and which original string goes to onConfirm.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.garderex.userapp.core.platform.parseAbsoluteIsoTimeMillis
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography

@Composable
internal fun GroupBuyPickupCalendar(
    state: GroupBuyV1State,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keys are UTC-midnight millis, the same form DatePicker uses for a day. Strings that fail to
    // parse are dropped, and if two strings give the same millis, toMap keeps the last one.
    val dates = remember(state.pickupDates) {
        state.pickupDates.mapNotNull { date ->
            parseAbsoluteIsoTimeMillis("${date}T00:00:00Z")?.let { it to date }
        }.toMap()
    }
    // The empty-map check also covers a non-empty list where every string failed to parse, so the
    // picker below always has at least one day.
    if (state.pickupDatesLoading || state.pickupDatesError.isNotBlank() || dates.isEmpty()) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("选择自取日期") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Loading takes precedence over any error text.
                    if (state.pickupDatesLoading) {
                        CircularProgressIndicator(color = AppColors.themePrimary)
                    } else {
                        Text(
                            text = state.pickupDatesError.ifBlank { "暂无可预约日期" },
                            style = AppTypography.body,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = onRetry, enabled = !state.busy) { Text("重试") }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text("取消") }
            },
        )
        // Returning early keeps the picker from being composed with no selectable days.
        return
    }

    // The current selection is preselected only if it is one of the parsed days; otherwise the
    // picker opens on the earliest offered day.
    val selectedEntry = dates.entries.firstOrNull { (_, value) -> value == state.selection.date }
    // yearRange takes the first four characters of the first and last parsed strings, so it expects the
    // list in ascending order.
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = selectedEntry?.key,
        initialDisplayedMonthMillis = selectedEntry?.key ?: dates.keys.minOrNull(),
        yearRange = dates.values.first().take(4).toInt()..dates.values.last().take(4).toInt(),
        selectableDates = object : SelectableDates {
            // An exact key match works because the picker reports each day as its UTC midnight.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean = dates.containsKey(utcTimeMillis)

            override fun isSelectableYear(year: Int): Boolean = state.pickupDates.any { it.startsWith("$year-") }
        },
    )

    // Confirm turns the selected millis back into the original string. It is disabled while busy
    // or when the selection is not an offered day.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { dates[datePickerState.selectedDateMillis]?.let(onConfirm) },
                enabled = !state.busy && dates.containsKey(datePickerState.selectedDateMillis),
            ) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        colors = DatePickerDefaults.colors(containerColor = AppColors.surface),
    ) {
        // The mode toggle is hidden, so only the calendar view is offered.
        DatePicker(
            state = datePickerState,
            showModeToggle = false,
            title = {},
            colors = DatePickerDefaults.colors(
                selectedDayContainerColor = AppColors.themePrimary,
                selectedDayContentColor = AppColors.textPrimary,
            ),
        )
    }
}
