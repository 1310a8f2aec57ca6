/*
 * Plain text labels for the shipment-tracking, retry and close buttons, using default Text
 * styling. The retry and close labels need a RowScope receiver.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ShipmentTrackingLabel() {
    Text(text = "物流轨迹")
}

@Composable
fun RowScope.RetryLabel() {
    Text(text = "重试")
}

@Composable
fun RowScope.CloseLabel() {
    Text(text = "关闭")
}
