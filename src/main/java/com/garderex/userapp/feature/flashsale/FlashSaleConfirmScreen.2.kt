/*
 * Private building blocks for the flash-sale order confirmation screen: a helper that posts a Load
 * event with the merchant and activity ids to the view model, a white top bar with back action, a
 * raised snackbar host, and a full-size load-error state with retry.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppSpacing

private fun sendLoadEvent(
    model: FlashSaleConfirmViewModel,
    merchantId: String,
    activityId: String,
) {
    // Wraps both ids in one Load event so callers need not build it themselves.
    model.sendEvent(FlashSaleConfirmEvent.Load(merchantId, activityId))
}

@Composable
private fun ConfirmHeader(
    pagePath: String,
    onBack: () -> Unit,
) {
    AppTopBar(
        "确认订单",
        pagePath,
        onBackClick = onBack,
        colors = AppTopBarDefaults.colors(White),
    )
}

@Composable
private fun FlashSaleConfirmSnackbar(snackbarHostState: SnackbarHostState) {
    // Kept clear of the bottom action bar
    AppSnackbarHost(
        snackbarHostState,
        Modifier
            .padding(horizontal = AppSpacing.large)
            .padding(bottom = 76.dp),
    )
}

@Composable
private fun ConfirmLoadError(
    message: String,
    onRetry: () -> Unit,
) {
    // The status type comes from the fixed failure title plus the raw message, while the shown
    // description replaces a blank or whitespace-only message with a default retry prompt.
    val type = inferCommonStatusType("订单加载失败", message)
    CommonStatusContent(
        type,
        onRetry,
        Modifier.fillMaxSize(),
        description = message.ifBlank { "订单加载失败，请重新尝试" },
    )
}

private val White = Color.White
