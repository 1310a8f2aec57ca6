/*
 * Shows the native Android date picker for a yyyy-MM-dd date string and reports the picked day in
 * the same form. The dialog is built and shown inside a DisposableEffect keyed on context and
 * value, so a change to either closes the old dialog and opens a new one. All dates are read and
 * written as UTC midnight, so the day does not shift with the device time zone.
 */
package com.garderex.userapp.feature.groupbuy

import android.app.DatePickerDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.garderex.userapp.core.platform.parseAbsoluteIsoTimeMillis
import java.time.Instant
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone

/**
 * Formats epoch millis as the UTC calendar day, e.g. 0 gives 1970-01-01.
 */
fun groupBuyDateFromMillis(value: Long): String = Instant.ofEpochMilli(value).atOffset(ZoneOffset.UTC).toLocalDate().toString()

@Composable
internal fun GroupBuyDatePicker(
    value: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val context = LocalContext.current
    // The dialog's listeners read these states, so they always call the latest callbacks without
    // reopening the dialog.
    val currentOnConfirm by rememberUpdatedState(onConfirm)
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    DisposableEffect(context, value) {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // The value is read as UTC midnight; if it does not parse, the picker starts on today's
        // local date.
        val currentMillis = parseAbsoluteIsoTimeMillis("${value}T00:00:00Z")
        if (currentMillis != null) {
            calendar.timeInMillis = currentMillis
        } else {
            val today = Calendar.getInstance()
            calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        }
        val dialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                val selectedCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                // clear() drops the time of day, so timeInMillis is exactly UTC midnight of the
                // picked day.
                selectedCalendar.clear()
                selectedCalendar.set(year, month, dayOfMonth)
                currentOnConfirm(groupBuyDateFromMillis(selectedCalendar.timeInMillis))
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
        )
        dialog.setOnDismissListener { currentOnDismiss() }
        dialog.show()
        onDispose {
            // The listener is removed first so that closing the dialog here is not reported to the
            // caller as a user dismissal.
            dialog.setOnDismissListener(null)
            dialog.dismiss()
        }
    }
}
