/*
 * Starts editing an existing article by sending its id to the article creation view model as a
 * LoadForEdit event.
 */
package com.garderex.userapp.ui.navigation

import com.garderex.userapp.feature.article.ArticleCreateEvent
import com.garderex.userapp.feature.article.ArticleCreateViewModel

internal suspend fun loadArticleForEdit(vm: ArticleCreateViewModel, editId: Long) {
    vm.sendEvent(ArticleCreateEvent.LoadForEdit(editId))
}
