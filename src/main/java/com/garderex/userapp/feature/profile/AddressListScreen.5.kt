/*
 * Asks the user to confirm deleting an address, handing the fixed wording and the caller's confirm
 * and dismiss callbacks straight to AppConfirmDialog.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garderex.userapp.core.ui.AppConfirmDialog

/**
 * 删除地址确认对话框。
 */
@Composable
fun AddressDeleteDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The dialog gets its own test tag, and the confirm and cancel actions get theirs through
    // confirmTag and dismissTag, so UI tests can find each by a fixed string.
    AppConfirmDialog(
        title = "删除地址",
        message = "确定删除该地址？",
        confirmText = "确定",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        modifier = Modifier.testTag("address_delete_dialog"),
        confirmTag = Modifier.testTag("address_delete_confirm"),
        dismissTag = Modifier.testTag("address_delete_cancel"),
    )
}
