/*
 * Packs a draft and the edit callback into a no-argument action that opens that draft for editing.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.domain.model.Article

internal class EditDraftAction(
    private val onEditDraft: (Article) -> Unit,
    private val draft: Article,
) : () -> Unit {
    override fun invoke() {
        onEditDraft(draft)
    }
}
