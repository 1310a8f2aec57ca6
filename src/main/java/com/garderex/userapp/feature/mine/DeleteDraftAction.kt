/*
 * Marks a draft as pending deletion by writing its id into Compose state shared with the grid.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState

import com.garderex.userapp.domain.model.Article

internal class DeleteDraftAction(
    private val draft: Article,
    private val pendingDeleteId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() { pendingDeleteId.value = draft.id }
}
