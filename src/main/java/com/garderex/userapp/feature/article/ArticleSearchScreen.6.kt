/*
 * Renders the user tab of the article search from ArticleSearchState alone and reports every tap
 * back through onEvent. When the official recommendation flag is set, it shows a spinner, a retry
 * button or the official account card above an idle prompt, then returns early. Otherwise it
 * chooses between first-page loading, first-page error, the not-yet-searched prompt and the result
 * list with its footer.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing

// User tab of the article search: shows the official recommendation, loading, error,
// prompt or the list of found users.
@Composable
private fun UserResults(
    state: ArticleSearchState,
    onEvent: (ArticleSearchEvent) -> Unit,
) {
    val keyword = state.keyword.trim()

    if (state.showOfficialRecommendation) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppColors.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Branch order sets priority: loading beats error, and error beats a profile that is
            // already present. If none of them holds, nothing is drawn above the idle prompt.
            when {
                state.officialUserLoading -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(AppSpacing.large),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppSizes.progressMedium),
                        color = GoldText,
                    )
                }

                // The retry button sends RetryOfficialUser rather than Search, so only the
                // official account is fetched again and the user search is left as it was.
                state.officialUserError != null -> TextButton(
                    onClick = { onEvent(ArticleSearchEvent.RetryOfficialUser) },
                    modifier = Modifier.fillMaxWidth(),
                    content = {
                        androidx.compose.material3.Text(
                            text = "重试加载，再次获取官方账号后可快速前往私信",
                            color = GoldText,
                            textAlign = TextAlign.Center,
                        )
                    },
                )

                state.officialUser != null -> OfficialUserRecommendation(
                    profile = state.officialUser,
                    onClick = { officialUserClick(onEvent, state) },
                )
            }
            // weight(1f) gives the idle prompt all of the column height left below the
            // recommendation row.
            Box(
                modifier = Modifier
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                SearchIdle(
                    title = "遇见更多同好",
                    subtitle = "让兴趣相近的人，在这里相遇",
                    showUserSuggestions = true,
                )
            }
        }
        // Returning here stops the search-result branches below from also rendering under the
        // recommendation.
        return
    }

    when {
        // Loading and error replace the screen only while users is empty. For example, loading
        // with 20 users already present keeps the list visible, and its footer shows the progress
        // instead.
        state.userLoading && state.users.isEmpty() -> SearchLoading()
        state.userError != null && state.users.isEmpty() -> SearchEmpty(state.userError) {
            onEvent(ArticleSearchEvent.Search)
        }
        // This prompt is reached only when nothing is loading or failing for an empty list and no
        // search has run yet.
        !state.userSearched -> SearchEmpty("输入关键词搜索用户")
        else -> {
            val users = state.users
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppColors.surface)
                    .testTag("article_search_user_list"),
            ) {
                // Keying rows by id keeps each row's state tied to the same user when the list
                // changes. Compose rejects duplicate keys, so ids must be unique within users.
                items(users.size, key = { index -> users[index].id }) { index ->
                    ArticleSearchUserItem(users[index], state, onEvent)
                }
                // The footer is one extra item after every user row, and it receives the list's
                // item scope as scope.
                item {
                    userResultsFooter(
                        scope = this,
                        state = state,
                        onEvent = onEvent,
                        users = users,
                    )
                }
            }
        }
    }
}

private val GoldText = com.garderex.userapp.core.ui.theme.AppColors.TextGold
