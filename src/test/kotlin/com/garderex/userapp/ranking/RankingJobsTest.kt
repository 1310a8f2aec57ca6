package com.garderex.userapp.ranking

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.User
import com.garderex.userapp.AppJobTest
import org.junit.Test
import org.junit.runner.RunWith

// The ranking page through the running app, signed in as seed user 1 (张三) against the stub server.
@RunWith(AndroidJUnit4::class)
class RankingJobsTest : AppJobTest() {
    /** The merged text of the node tagged [tag], once it holds every one of [texts]. */
    private fun waitForTagged(tag: String, vararg texts: String) {
        fun shown() = compose.onAllNodesWithTag(tag).fetchSemanticsNodes()
            .joinToString(" ") { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ").orEmpty() }
        try {
            compose.waitUntil(15_000) { shown().split(" ").containsAll(texts.toList()) }
        } catch (e: Throwable) {
            throw AssertionError("$tag shows \"${shown()}\", not all of ${texts.toList()}", e)
        }
    }

    @Test
    fun theRankingLinkShowsThePodiumTheRowsAndTheUsersOwnPlace() = launch("shuibei://ranking", before = {
        // Three members above the seed users: 李四 (900) and 张三 (120) rank 4th and 5th.
        listOf(Triple(31L, "王五", 3000L), Triple(32L, "赵六", 2500L), Triple(33L, "孙七", 1000L)).forEach { (id, name, exp) ->
            StubServer.state.users += User(userId = id, phone = "138000000$id", nickname = name, level = 4, experience = exp)
        }
    }) {
        waitForTagged("ranking_podium_name_1", "王五")
        waitForTagged("ranking_podium_name_2", "赵六")
        waitForTagged("ranking_podium_name_3", "孙七")
        waitForTagged("ranking_row_2", "4", "李四", "900")
        waitForTagged("ranking_row_1", "5", "张三", "120")
        waitForTagged("ranking_my_ranking", "5", "张三", "ME", "已上榜")
    }

    @Test
    fun theTopBarsShareOpensTheShareSheet() = launch("shuibei://ranking") {
        click("分享")
        waitForText("复制链接")
    }
}
