/*
 * Binds an article id to the video-create view model and, when invoked, sends it a load-for-edit
 * event for that id.
 */
package com.garderex.userapp.ui.navigation

import com.garderex.userapp.feature.article.VideoCreateEvent
import com.garderex.userapp.feature.article.VideoCreateViewModel

class LoadEditForArticle(
    private val vm: VideoCreateViewModel,
    private val articleId: Long,
) {
    suspend operator fun invoke() {
        vm.sendEvent(VideoCreateEvent.LoadForEdit(articleId))
    }
}
