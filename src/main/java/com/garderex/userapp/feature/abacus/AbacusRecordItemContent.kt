/*
 * Draws the lazy-list row at a given index. It shows one AbacusRecordCard for that record, with
 * sell and delete handlers bound to the record's id, then adds a medium-height spacer below the
 * card.
 */
package com.garderex.userapp.feature.abacus

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.AbacusRecord

// Renders one record card followed by a spacer.
internal class AbacusRecordItemContent(
    private val items: List<AbacusRecord>,
    private val onSell: (Long) -> Unit,
    private val onDelete: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keying remember on both the callback and the record keeps the same action object across
        // recompositions until either one changes.
        val onSellItem = remember(onSell, item) { AbacusRecordSellAction(onSell, item) }
        val onDeleteItem = remember(onDelete, item) { AbacusRecordDeleteAction(onDelete, item) }
        AbacusRecordCard(
            record = item,
            onSell = onSellItem,
            onDelete = onDeleteItem,
        )
        Spacer(Modifier.height(AppSpacing.medium))
    }
}
