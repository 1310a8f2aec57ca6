/*
 * The invitation a live share code on the clipboard opens: the room's title and anchor, 取消 to
 * dismiss it and a confirm button that is disabled while the room's state is being confirmed.
 */
package com.garderex.userapp.feature.live

import androidx.compose.runtime.Composable
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.domain.model.ResolvedLiveShare

@Composable
internal fun LiveShareInviteDialog(
    invitation: ResolvedLiveShare,
    isConfirming: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AppConfirmDialog(
        title = "直播邀请",
        message = "${invitation.anchorName.ifBlank { "主播" }}邀请你观看：${invitation.title}",
        // A room that is not living opens the live list instead.
        confirmText = when {
            isConfirming -> "正在进入…"
            invitation.inviteDestination() == LiveShareInviteDestination.ROOM -> "进入直播间"
            else -> "查看直播"
        },
        onConfirm = onConfirm,
        onDismissRequest = onDismiss,
        confirmEnabled = !isConfirming,
    )
}
