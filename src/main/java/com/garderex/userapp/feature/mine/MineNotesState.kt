/*
 * Immutable state of the mine notes list; defaults give an empty NOTES tab, no loading flags set,
 * hasMore false and no errors.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Article

data class MineNotesState(
    val tab: MineNoteTab = MineNoteTab.NOTES,
    val articles: List<Article> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
) : UiState
