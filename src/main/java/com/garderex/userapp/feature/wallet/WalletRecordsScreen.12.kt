/*
 * Renders one label/value row for wallet record dialogs and decides when the records list should
 * fetch another page. The row places a fixed-width gray label beside a value that fills the rest
 * of the width. The paging check is a pure function of scroll position and loading flags, so
 * callers must re-run it whenever any of them changes.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

@Composable
private fun DialogLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = AppSpacing.medium), verticalAlignment = Alignment.Top) {
        // The fixed 80.dp label width keeps values aligned in a column across stacked rows.
        Text(label, modifier = Modifier.width(80.dp), style = AppTypography.body, color = RecordsGray)
        Text(value, modifier = Modifier.weight(1f), style = AppTypography.body, color = RecordsText)
    }
}

private val RecordsText = AppColors.textBody
internal val RecordsGray = AppColors.textSecondary

// Loads the next page once the user has scrolled to within three items of the end
// and no load is already running or has failed.
fun shouldAutoLoadWalletRecords(
    lastVisibleItemIndex: Int,
    totalItemsCount: Int,
    itemCount: Int,
    userHasScrolled: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean,
): Boolean {
    // With totalItemsCount 20, a last visible index of 17 triggers a load but 16 does not; an
    // empty list or a pending load error never triggers one.
    return itemCount > 0 && userHasScrolled && hasMore && !loading && !refreshing && !loadingMore &&
        !hasLoadMoreError && lastVisibleItemIndex >= totalItemsCount - 3
}
