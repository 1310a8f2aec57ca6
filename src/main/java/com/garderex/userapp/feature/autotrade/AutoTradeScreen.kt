/*
 * Shows each gold alert as a record card in a lazy list, giving every card a delete callback bound
 * to its own alert.
 */
package com.garderex.userapp.feature.autotrade

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import com.garderex.userapp.domain.model.GoldAlert

private fun LazyListScope.alertRecordItems(
    alerts: List<GoldAlert>,
    onDelete: (GoldAlert) -> Unit
) {
    items(alerts) { alert ->
        val handleDeleteClick = remember(onDelete, alert) {
            { onDelete(alert) }
        }
        AlertRecordCard(
            alert = alert,
            onDeleteClick = handleDeleteClick,
        )
    }
}
