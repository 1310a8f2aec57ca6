/*
 * Drives the running app through the article screens: likes and comments, publishing a draft, the
 * content tab, user pages and the feed search. Each test starts either from a deep link or, with
 * null, from the normal start. The draft test seeds its note through the shared article repository
 * before the screens open. After its last step it reads the feed, and it asserts a flag set inside
 * the launch block.
 */
package com.garderex.userapp.article

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.userapp.AppJobTest
import com.garderex.userapp.core.network.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// The article jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class ArticleJobsTest : AppJobTest() {
    @Test
    fun anArticleIsLikedAndCommented() = launch("shuibei://article/1") {
        waitForText("古法金怎么挑")
        // The like button shows its count, so one tap must move it from 12 to 13 and fill the
        // heart.
        click("♡ 12")
        waitForText("♥ 13")
        compose.onAllNodes(hasTestTag("article_comment_input"))[0].performTextInput("工艺讲得清楚")
        click("发送")
        // The input empties once the comment is posted; the comment then stands in the list.
        waitForText("说点什么…")
        // The new comment may sit below the visible area, so the first scrollable container is
        // scrolled until its text exists.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("工艺讲得清楚"))
        waitForText("张三")
    }

    @Test
    fun aDraftIsPublishedFromTheDraftList() {
        var published = false
        // The draft is saved with status 0 before the screens open; if the save fails, the check
        // stops the test.
        launch(null, before = {
            val saved = runBlocking {
                app.sharedModule.articleRepository().saveArticle(
                    title = "足金手镯上手", content = "轻巧耐看。", imageUrlList = listOf("http://127.0.0.1:18081/static/article-1.png"), status = 0,
                )
            }
            check(saved is ApiResult.Success)
        }) {
            click("我的")
            click("我的草稿")
            click("足金手镯上手")
            waitForText("轻巧耐看。")
            click("发布笔记")
            waitForText("我的钱包")
            // The first 20 feed items must now include the draft's title.
            val feed = runBlocking { app.sharedModule.articleRepository().getArticles(page = 1, limit = 20, range = 0) }
            published = (feed as ApiResult.Success).data.any { it.title == "足金手镯上手" }
        }
        assertTrue(published)
    }

    @Test
    fun theContentTabListsNotesAndOpensOne() = launch(null) {
        click("内容")
        click("古法金怎么挑")
        waitForText("看工艺、看克重、看证书。")
    }

    @Test
    fun aUserPageShowsTheAuthorAndFollowsThem() = launch("shuibei://user/2") {
        waitForText("李四")
        compose.onAllNodes(hasTestTag("user_personal_follow"))[0].performClick()
        waitForText("已关注")
    }

    @Test
    fun theFeedSearchFindsNotesThenUsersAndProductsOnTheirTabs() = launch(null) {
        click("内容")
        compose.onAllNodes(hasContentDescription("搜索"))[0].performClick()
        // The first search runs on the tab the search page opens on, so no tab is tapped.
        search(null, "古法", "article_search_hot_list", "古法金怎么挑")
        search("article_search_tab_user", "李", "article_search_user_list", "李四")
        search("article_search_tab_product", "书签", "article_search_product_list", "纯银书签")
    }

    @Test
    fun theUserTabRecommendsTheOfficialAccount() = launch(null) {
        click("内容")
        compose.onAllNodes(hasContentDescription("搜索"))[0].performClick()
        compose.onAllNodes(hasTestTag("article_search_tab_user"))[0].performClick()
        val official = hasTestTag("article_search_official_user")
        // The tag may sit on the text node itself or on a container above it, so either match
        // counts.
        compose.waitUntil(15_000) { compose.onAllNodes((official or hasAnyAncestor(official)) and hasText("水贝官方")).fetchSemanticsNodes().isNotEmpty() }
    }

    // Types the word on the tab (each tab keeps its own), searches, and waits for the result inside that tab's list.
    private fun search(tab: String?, word: String, list: String, result: String) {
        // A null tab leaves the current tab selected.
        tab?.let { compose.onAllNodes(hasTestTag(it))[0].performClick() }
        compose.onAllNodes(hasTestTag("article_search_input"))[0].performTextInput(word)
        compose.onAllNodes(hasTestTag("article_search_submit"))[0].performClick()
        // The result must appear inside the given tab's list, not just anywhere on screen.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(result) and hasAnyAncestor(hasTestTag(list))).fetchSemanticsNodes().isNotEmpty() }
    }
}
