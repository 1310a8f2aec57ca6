/*
 * Renders one pending group approval application as a card, followed by a spacer that separates it
 * from the next card. A click on the card passes the applicant's user ID, while approve and reject
 * pass the application ID.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppSpacing

@Composable
internal fun PendingItemContent(
    index: Int,
    items: List<GroupApprovalApplication>,
    state: GroupApprovalState,
    onApplicantClick: (Long) -> Unit,
    onApprove: (Long) -> Unit,
    onReject: (Long) -> Unit
) {
    val application = items[index]
    val processingId = state.processingApplicationId
    PendingApprovalCard(
        application = application,
        isProcessing = processingId == application.applicationId,
        onClick = { onApplicantClick(application.userId) },
        onApprove = { onApprove(application.applicationId) },
        onReject = { onReject(application.applicationId) }
    )
    // The spacer is left out only for an application equal to the last element of state.pending,
    // not of items, so state.pending must not be empty here.
    if (application != state.pending.last()) {
        Spacer(modifier = Modifier.height(AppSpacing.medium))
    }
}
