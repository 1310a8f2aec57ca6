/*
 * Shows the trade-logistics page inside the shared app page scaffold with a title, a back test
 * tag, a screen test tag and the back callback, and an empty content slot.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garderex.userapp.core.ui.AppPageScaffold

@Composable
fun MessageLogisticsScreen(onBack: () -> Unit) {
    AppPageScaffold(
        title = "交易物流",
        pagePath = "message_logistics",
        modifier = Modifier.testTag("message_logistics_screen"),
        onBack = onBack,
    ) {
    }
}
