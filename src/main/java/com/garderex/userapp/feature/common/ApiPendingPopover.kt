/*
 * Shows a one-button notice that a feature's server endpoint is missing, with apiTag appended
 * after a blank line.
 */
package com.garderex.userapp.feature.common

import androidx.compose.runtime.Composable
import com.garderex.userapp.core.ui.AppConfirmDialog

@Composable
fun ApiPendingPopover(
    featureName: String,
    apiTag: String,
    supportMessage: String = "该功能的服务端接口尚未提供，当前不会提交虚假数据。",
    onDismiss: () -> Unit
) {
    // Confirm and dismiss both just call onDismiss.
    AppConfirmDialog(
        title = featureName,
        message = "$supportMessage\n\n后续接入点：$apiTag",
        confirmText = "我知道了",
        onDismissRequest = onDismiss,
        onConfirm = onDismiss
    )
}
