/*
 * Bottom sheet for picking a pickup date: a month calendar (UTC+8) in which only the dates the
 * server reported as bookable can be chosen. Tapping another date reports it through
 * onUnavailableDateClick; confirming hands the chosen yyyy-MM-dd date to onConfirm.
 */
package com.garderex.userapp.feature.goldbar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.feature.order.OrderBottomSheet
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset

/**
 * A fixed UTC+8 offset with no daylight saving. It is used both to find the month of a timestamp
 * and to turn a parsed date back into epoch millis, so that round trip lands on the same date
 * whatever the device zone is.
 */
private val PICKUP_ZONE = ZoneOffset.ofHours(8)

/**
 * The year and month are narrowed to Int before YearMonth.of, which throws DateTimeException for a
 * month outside 1..12. For example, (2024, 2) gives 29.
 */
internal fun daysInMonth(year: Long, month: Long): Long = YearMonth.of(year.toInt(), month.toInt()).lengthOfMonth().toLong()

/** The month holding [timeMs] (UTC+8), its days led by blanks up to the first day's weekday (Sunday first). */
internal fun buildPickupCalendarMonth(timeMs: Long): PickupCalendarMonth {
    // The timestamp is read at the fixed offset, not the device zone, so an instant just after
    // midnight UTC+8 counts in the new day. withDayOfMonth(1) then anchors the result at the
    // month's first day.
    val first = Instant.ofEpochMilli(timeMs).atOffset(PICKUP_ZONE).toLocalDate().withDayOfMonth(1)
    // DayOfWeek.value runs from Monday=1 to Sunday=7, and % 7 turns Sunday into 0. So 1 Sep 2024,
    // a Sunday, gets 0 blanks, and 1 Oct 2024, a Tuesday, gets 2. This matches the Sunday-first
    // header row in the sheet.
    val blanks = first.dayOfWeek.value % 7
    // Each real day carries LocalDate.toString(), an ISO yyyy-MM-dd string. That is the exact form
    // the sheet compares against its trimmed bookable set.
    val days = List(blanks) { PickupCalendarDay() } +
        (1..first.lengthOfMonth()).map { PickupCalendarDay(it, first.withDayOfMonth(it).toString()) }
    return PickupCalendarMonth(first.year.toLong(), first.monthValue.toLong(), days, first.toEpochDay())
}

/**
 * Holds two pieces of state: the month on display, rebuilt whenever the first available date
 * changes, and the selected date string, which only a tap on a bookable day sets.
 */
@Composable
fun PickupDatePickerSheet(
    availableDates: List<String>,
    isLoading: Boolean,
    onUnavailableDateClick: () -> Unit,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Opens on the month of the first bookable date, else on the current month.
    val month = remember(availableDates.firstOrNull()) {
        // take(10) keeps only the yyyy-MM-dd prefix, so a value that also carries a time still
        // parses. runCatching turns an unparsable value into null, which falls back to the current
        // time.
        val start = availableDates.firstOrNull()?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        // Start of day at PICKUP_ZONE is converted back at the same offset inside
        // buildPickupCalendarMonth, so the parsed date's own month is the one shown.
        mutableStateOf(
            buildPickupCalendarMonth(start?.atStartOfDay(PICKUP_ZONE)?.toInstant()?.toEpochMilli() ?: currentTimeMillis()),
        )
    }
    // This is not keyed to availableDates, so the selection persists across recompositions and
    // across changes to the list.
    val selected = remember { mutableStateOf("") }
    // Uses the same 10-character trimming as the start date, so membership checks compare directly
    // with each day's ISO string. The set is rebuilt on every recomposition.
    val bookable = availableDates.map { it.take(10) }.toSet()
    OrderBottomSheet(onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(AppSpacing.large).testTag("pickup_date_sheet"),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            Text("选择提货日期", color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Replacing month.value recomposes the grid with the new month. The current
                // selection is left untouched.
                Text(
                    "上个月",
                    modifier = Modifier.clickable { month.value = month.value.previousMonth() },
                    color = AppColors.textHint,
                    style = AppTypography.hint,
                )
                Text(
                    "${month.value.year}年${month.value.month}月",
                    modifier = Modifier.weight(1f),
                    color = AppColors.textPrimary,
                    style = AppTypography.body,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
                Text(
                    "下个月",
                    modifier = Modifier.clickable { month.value = month.value.nextMonth() },
                    color = AppColors.textHint,
                    style = AppTypography.hint,
                )
            }
            // While loading, only the weekday header and the grid are replaced by the spinner.
            // Month navigation and the confirm button stay usable.
            if (isLoading) {
                Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AppColors.actionGold)
                }
            } else {
                Row(Modifier.fillMaxWidth()) {
                    // Sunday comes first here, matching the blank count that
                    // buildPickupCalendarMonth derives with % 7.
                    listOf("日", "一", "二", "三", "四", "五", "六").forEach {
                        Text(it, Modifier.weight(1f), color = AppColors.textHint, style = AppTypography.hint, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    }
                }
                // chunked(7) splits the cells into weeks, and only the last chunk can be shorter
                // than 7.
                month.value.days.chunked(7).forEach { week ->
                    Row(Modifier.fillMaxWidth()) {
                        week.forEach { day ->
                            val open = day.date in bookable
                            // The isNotEmpty check keeps any cell from showing as chosen while no
                            // date has been selected yet.
                            val chosen = day.date.isNotEmpty() && day.date == selected.value
                            // Cells without a day number have clicking disabled, so blank leading
                            // cells ignore taps.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(36.dp)
                                    .clip(AppShapes.card)
                                    .background(if (chosen) AppColors.actionGold else AppColors.surface)
                                    .clickable(enabled = day.day != null) {
                                        // A bookable day replaces the selection. Any other real
                                        // day calls onUnavailableDateClick and keeps the previous
                                        // selection.
                                        if (open) selected.value = day.date else onUnavailableDateClick()
                                    }
                                    .testTag("pickup_day_${day.date}"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    day.day?.toString().orEmpty(),
                                    color = if (open) AppColors.textPrimary else AppColors.textHint,
                                    style = AppTypography.body,
                                )
                            }
                        }
                        // Pads a short last week with empty weighted boxes so its cells keep the
                        // width of a full row. For example, a 31-day month starting on Saturday
                        // has 6 blanks + 31 = 37 cells; the last week holds 2 cells, so 5 padding
                        // boxes are added.
                        repeat(7 - week.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
            // Confirming hands over the stored ISO date string. The button stays disabled until a
            // bookable day has been tapped.
            AppSubmitButton(
                text = "确定",
                onClick = { onConfirm(selected.value) },
                modifier = Modifier.fillMaxWidth().testTag("pickup_date_confirm"),
                enabled = selected.value.isNotEmpty(),
            )
        }
    }
}
