/*
 * Shows one text button per waybill number parsed from a shipment string, and opens a dialog that
 * fetches and shows the tapped waybill's logistics through the shared module's shipment tracker.
 * The chosen waybill is local state: when it is non-null, the dialog appears. A reload counter
 * used as a key for both the result state and the effect clears the old result and starts a new
 * query on retry.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.LogisticsInfo
import kotlin.text.Regex

/**
 * Matches runs of ASCII or full-width commas and semicolons, the enumeration comma, or whitespace,
 * so "A1，B2 ; A1" splits into A1, B2, A1 before distinct() leaves A1, B2.
 */
private val waybillSeparator = Regex("[,，;；、\\s]+")

@Composable
fun ShipmentTrackingButton(
    business: String,
    orderKey: String,
    shipment: String,
) {
    val waybills = remember(shipment) {
        shipment.trim()
            .split(waybillSeparator)
            .filter { it.isNotBlank() }
            .distinct()
    }
    // Draws nothing when there is no waybill or no order key to query with.
    if (waybills.isEmpty() || orderKey.isBlank()) return
    // Keyed on all inputs, so a changed shipment or order closes any open dialog.
    var activeWaybill by remember(shipment, business, orderKey) { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.Top) {
        waybills.forEach { waybill ->
            TextButton(onClick = { activeWaybill = waybill }) {
                // The waybill is appended only when there are several buttons to tell apart.
                Text(
                    if (waybills.size == 1) "查看物流" else "查看物流 · $waybill",
                    style = AppTypography.body,
                )
            }
        }
    }
    // With no selection, composition stops here and no query is made.
    val selectedWaybill = activeWaybill ?: return
    val tracker = LocalSharedModule.current.shipmentTracking
    // Restarts at zero whenever a different waybill is chosen.
    var reload by remember(selectedWaybill) { mutableIntStateOf(0) }
    // Reset to loading whenever the query or the retry counter changes.
    var result by remember(business, orderKey, selectedWaybill, reload) {
        mutableStateOf<ApiResult<LogisticsInfo>?>(null)
    }
    // A key change cancels the running query and starts a new one.
    LaunchedEffect(tracker, business, orderKey, selectedWaybill, reload) {
        result = tracker.track(business, orderKey, selectedWaybill)
    }
    AlertDialog(
        onDismissRequest = { activeWaybill = null },
        confirmButton = { TextButton(onClick = { activeWaybill = null }) { Text("关闭") } },
        dismissButton = {
            if (result != null && result !is ApiResult.Success) {
                // Offered only after a query has finished without success.
                TextButton(onClick = { reload += 1 }) { Text("重试") }
            }
        },
        title = { Text("物流详情") },
        text = {
            when (val item = result) {
                // Null means the query for the current keys has not returned yet.
                null -> CircularProgressIndicator()
                is ApiResult.Success -> LogisticsContent(
                    item.data,
                    null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp),
                )
                is ApiResult.Error -> Text(item.message)
                else -> Text("物流查询失败，请稍后重试")
            }
        },
    )
}
