/*
 * Drives more article paths through the running app: publishing an image note with a faked picker,
 * opening a video, the video editor, the followed list, a home banner and a group-buy share
 * poster. The helpers wait up to 15 seconds for a content description and open the publish menu.
 * The image test checks the upload through the article repository after the screens are done, and
 * the follow test seeds its follow through that repository before launch.
 */
package com.garderex.userapp.article

import android.net.Uri
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.userapp.AppJobTest
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AndroidImagePickerBridge
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// More article jobs through the running app, signed in as seed user 1 (张三) against the stub server.
@RunWith(AndroidJUnit4::class)
class ArticleMoreJobsTest : AppJobTest() {
    /**
     * Polls the semantics tree until at least one node carries the description.
     */
    private fun waitForDescription(description: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the publish menu from the bottom bar's centre button and picks [kind]. */
    private fun publish(kind: String) {
        waitForDescription("发布")
        // Runs the node's click action directly instead of a touch gesture on its bounds.
        compose.onAllNodes(hasContentDescription("发布"))[0].performSemanticsAction(SemanticsActions.OnClick)
        click(kind)
    }

    @Test
    fun aNoteWithAnImageIsPublished() {
        var published = false
        launch(null) {
            // The system picker hands back one PNG image.
            val image = File(app.cacheDir, "note.png").apply {
                writeBytes(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT))
            }
            publish("发图文")
            // The launcher is swapped before the tap below, so opening the picker hands the
            // prepared file straight back instead of showing the system picker.
            AndroidImagePickerBridge.setMultipleLauncher { AndroidImagePickerBridge.onMultipleResult(listOf(Uri.fromFile(image))) }
            compose.onAllNodes(hasContentDescription("添加图片"))[0].performSemanticsAction(SemanticsActions.OnClick)
            waitForDescription("已选图片 1")
            // Text fields are taken by order: the first gets the title, the second the body.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("足金吊坠开箱")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("做工细致，克重足。")
            click("发布笔记")
            waitForText("我的钱包")
            val feed = runBlocking { app.sharedModule.articleRepository().getArticles(page = 1, limit = 20, range = 0) }
            // The cover must point under /uploads/, so a note that kept the local file path would
            // not count.
            published = (feed as ApiResult.Success).data.any { it.title == "足金吊坠开箱" && it.coverImage.contains("/uploads/") }
        }
        assertTrue(published)
    }

    @Test
    fun aVideoOpensFromTheContentTab() = launch(null) {
        click("内容")
        click("开箱视频")
        waitForText("说点什么...")
        waitForText("张三")
    }

    @Test
    fun theVideoEditorOpensFromThePublishMenu() = launch(null) {
        publish("发视频")
        waitForText("+ 添加视频")
    }

    @Test
    fun theFollowedUsersAreListed() = launch(null, before = {
        check(runBlocking { app.sharedModule.articleRepository().toggle(type = 2, followedId = 2) } is ApiResult.Success)
    }) {
        click("我的")
        click("关注")
        waitForText("我的关注")
        waitForText("李四")
    }

    @Test
    fun aContentArticleOpensFromItsHomeBanner() = launch(null) {
        waitForText("实时金价")
        // The banner may be off screen, so the first scrollable container scrolls it into the tree
        // first.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("古法金专题"))
        compose.onAllNodes(hasContentDescription("古法金专题"))[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForText("文章详情")
        waitForText("看工艺、看克重、看证书。")
    }

    @Test
    fun aGroupBuyActivityIsSharedAsAPoster() = launch("shuibei://group-buy/502") {
        waitForText("立即参团")
        waitForDescription("分享")
        compose.onAllNodes(hasContentDescription("分享"))[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForText("分享宝贝")
        waitForText("水贝搬运工 推荐")
        waitForDescription("商品二维码")
    }
}
