/*
 * Draws the draft card for one grid index, with an edit action and a delete action that sets the
 * shared pending-delete id.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.garderex.userapp.domain.model.Article

private class DraftGridItemContent(
    private val items: List<Article>,
    private val onEditDraft: (Article) -> Unit,
    private val pendingDeleteId: MutableState<Long?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        DraftGridCard(
            item,
            remember(onEditDraft, item) { EditDraftAction(onEditDraft, item) },
            remember(item) { DeleteDraftAction(item, pendingDeleteId) },
        )
    }
}
