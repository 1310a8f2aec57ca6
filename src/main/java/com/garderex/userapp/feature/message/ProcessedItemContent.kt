/*
 * Renders one processed application as a read-only card. Clicking it passes the applicant's user
 * ID, and a spacer follows every card except the last.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppSpacing

@Composable
internal fun ProcessedItemContent(
    index: Int,
    items: List<GroupApprovalApplication>,
    onApplicantClick: (Long) -> Unit,
    state: GroupApprovalState
) {
    val application = items[index]
    ProcessedApprovalCard(
        application = application,
        onClick = { onApplicantClick(application.userId) }
    )
    // The check uses equality against the last element of state.processed, so that list must not
    // be empty.
    if (application != state.processed.last()) {
        Spacer(modifier = Modifier.height(AppSpacing.medium))
    }
}
