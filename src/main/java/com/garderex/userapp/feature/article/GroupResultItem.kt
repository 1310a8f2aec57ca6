/*
 * Draws the group at an index as a card in a lazy list, and the card's click sends GroupClicked
 * with that group's id.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 分组列表项：显示分组卡片，点击时发送 GroupClicked 事件。
 */
class GroupResultItem(
    private val items: List<ArticleSearchGroup>,
    private val send: (ArticleSearchEvent) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val group = items[index]
        // The click lambda is remembered keyed on send and group, so it is rebuilt only when
        // either changes.
        SearchGroupCard(
            group = group,
            onClick = remember(send, group) { ({ send(ArticleSearchEvent.GroupClicked(group.id)) }) }
        )
    }

}
