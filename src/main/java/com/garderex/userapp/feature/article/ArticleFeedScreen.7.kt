/*
 * Turns a list of articles into a horizontally scrolling strip of author entries and formats
 * counts as short strings. The strip's entries are computed once per article list and keyed by
 * author id.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.Article

private val Divider = AppColors.divider

// One entry per distinct author of the given articles, at most 12.
@Composable
private fun FollowedAuthorsRow(
    articles: List<Article>,
    onUserClick: (Long) -> Unit,
) {
    // distinctBy keeps the first article for each userId, in input order, and remember recomputes
    // only when the articles list changes.
    val users = remember(articles) { articles.distinctBy { it.userId }.take(12) }
    // With no authors nothing is drawn, so no empty bordered strip appears.
    if (users.isEmpty()) return
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(94.dp)
            .border(AppBorders.hairline, Divider)
            .padding(AppSpacing.medium),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
    ) {
        // userId is a safe key because distinctBy has already made it unique, and LazyRow needs
        // unique keys.
        items(users, key = { it.userId }) { article ->
            FollowedAuthorItem(
                article = article,
                onUserClick = onUserClick,
            )
        }
    }
}

/**
 * Digits are cut off, not rounded: 12_345 gives "1.2w", 1_999 gives "1.9k", and anything below
 * 1_000, negatives included, prints as is.
 */
private fun formatCount(value: Long): String = when {
    value >= 10_000 -> "${value / 10_000}.${value % 10_000 / 1000}w"
    value >= 1_000 -> "${value / 1_000}.${value % 1_000 / 100}k"
    else -> value.toString()
}
