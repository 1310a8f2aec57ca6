/*
 * The invitation a live share code on the clipboard opens: the room's title and anchor, 取消 to
 * dismiss it and a confirm button that is disabled while the room's state is being confirmed.
 */
package com.garderex.userapp.feature.live

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.ResolvedLiveShare

@Composable
internal fun LiveShareInviteDialog(
    invitation: ResolvedLiveShare,
    isConfirming: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "直播邀请") },
        text = { Text(text = "${invitation.anchorName.ifBlank { "主播" }}邀请你观看：${invitation.title}") },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !isConfirming) {
                // A room that is not living opens the live list instead.
                Text(
                    text = when {
                        isConfirming -> "正在进入…"
                        invitation.inviteDestination() == LiveShareInviteDestination.ROOM -> "进入直播间"
                        else -> "查看直播"
                    },
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text = "取消") } },
    )
}
