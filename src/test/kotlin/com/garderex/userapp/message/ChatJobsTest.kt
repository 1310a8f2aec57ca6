package com.garderex.userapp.message

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.ImsApplication
import com.garderex.stubserver.ImsConversation
import com.garderex.stubserver.ImsMember
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.ims
import com.garderex.userapp.AppJobTest
import com.garderex.userapp.navigation.DeepLinkCenter
import io.ktor.server.websocket.DefaultWebSocketServerSession
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// The message and chat jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class ChatJobsTest : AppJobTest() {

    // The privacy consent of the current version stands, as after a first start.
    private fun tagged(tag: String) = compose.onAllNodes(hasTestTag(tag))

    private fun waitForTag(tag: String) = compose.waitUntil(15_000) { tagged(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun unreadRows() = compose.onAllNodesWithText("条未读", substring = true).fetchSemanticsNodes().size

    // Sends a text from the chat composer; the input empties once the message is in the conversation.
    private fun send(text: String) {
        waitForTag("chat_input")
        tagged("chat_input")[0].performTextInput(text)
        tagged("chat_send")[0].performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == 1 && stubHolds(text) }
        waitForText(text)
    }

    private fun stubHolds(text: String) =
        ims.conversations.values.any { c -> c.messages.any { it.content.toString().contains(text) } }

    @Test
    fun theMessageCentreOpensNoticesAndClearsTheirUnreadCounts() = launch {
        click("我的")
        // Comment, like, follow and audit notices of the seed are unread.
        compose.waitUntil(15_000) { unreadRows() == 4 }
        click("评论")
        waitForText("这款手镯真好看")
        pressBack()
        click("点赞")
        waitForText("赞了你的作品")
        pressBack()
        // Reading a kind clears its count; follow and audit stay unread.
        compose.waitUntil(15_000) { unreadRows() == 2 }
    }

    // The first opening after start shows the history (the agent's 买金秒到 card) and then rests: the chat's own
    // receipts bring it no news to load again on. The 客服消息 list previews that card, not the platform marker the chat
    // sent and hides.
    @Test
    fun aCustomerServiceChatShowsItsHistoryAndSendsAText() = launch {
        click("我的")
        click("联系客服")
        click("售前客服")
        waitForText("买金秒到")
        // The chat holds the platform marker it sent after the seed's card (seq 1).
        val chat = ims.conversations.values.first { it.scene == "cs" && it.ownerUserId == 1L }
        compose.waitUntil(15_000) { compose.waitForIdle(); (chat.deliveredSeq[1L] ?: 0) >= 2 }
        // Each event the stub sends user 1 walks his sockets: none comes while the chat rests a second.
        val news = AtomicInteger()
        val sessions = ims.sockets.getValue(1L)
        ims.sockets[1L] = object : MutableSet<DefaultWebSocketServerSession> by sessions {
            override fun iterator() = sessions.iterator().also { news.incrementAndGet() }
        }
        runCatching { compose.waitUntil(1_000) { compose.waitForIdle(); news.get() > 0 } }
        assertEquals(0, news.get())
        repeat(2) { pressBack() }
        click("客服消息")
        waitForText("[消息]")
        click("售前客服")
        send("请问足金手镯有货吗")
    }

    @Test
    fun aPrivateChatWithAnotherUserSendsAText() = launch("shuibei://user/2") {
        waitForText("李四")
        tagged("user_personal_message")[0].performClick()
        send("你好，手镯还在吗")
    }

    @Test
    fun aCreatedGroupStandsInMyGroupsAndOpensItsSettings() = launch {
        click("我的")
        click("我的群聊")
        click("创建")
        waitForTag("create_group_name")
        tagged("create_group_name")[0].performTextInput("金饰交流群")
        tagged("create_group_introduction")[0].performTextInput("聊聊古法金")
        tagged("create_group_submit")[0].performClick()
        waitForTag("chat_more")
        tagged("chat_more")[0].performClick()
        waitForText("群成员")
        waitForText("群主")
        // Back on the mine tab, the group list opens afresh and holds the new group.
        repeat(3) { pressBack() }
        click("我的群聊")
        waitForText("金饰交流群")
    }

    @Test
    fun theJoinedGroupsTabLeadsOnToDiscoverMoreGroups() = launch {
        click("我的")
        click("我的群聊")
        click("我加入的")
        click("发现更多群聊")
        waitForTag("article_search_screen")
    }

    @Test
    fun aLapsedJoinLinkIsRefusedAndAValidOneJoins() {
        var code = ""
        launch("shuibei://join-group/G1?expiresAt=1", before = { code = groupOf(2, "黄金爱好者").code }) {
            waitForText("我的")
            assertFalse(DeepLinkCenter.accept("shuibei://join-group/$code?expiresAt=1"))
            assertTrue(DeepLinkCenter.accept("shuibei://join-group/$code?expiresAt=${System.currentTimeMillis() + 600_000}"))
            waitForText("黄金爱好者")
            waitForTag("join_group_reason")
            tagged("join_group_reason")[0].performTextInput("想了解金价")
            click("提交申请")
            waitForText("申请已提交")
        }
    }

    // The group's settings page opens its share link: the group's invite deep link, copied.
    @Test
    fun theGroupSettingsShareTheGroupsInviteLink() {
        var code = ""
        launch(before = { code = groupOf(1, "古法金交流群").code }) {
            openGroupSettings(code)
            click("群链接")
            waitForText("shuibei://join-group/$code?expiresAt=")
            click("复制完整链接")
            waitForText("链接已复制")
        }
    }

    // Seed user 2 asked to join user 1's group; the owner approves from the group's settings and 2 becomes a member.
    @Test
    fun theOwnerApprovesAJoinRequestFromTheGroupSettings() {
        lateinit var group: ImsConversation
        launch(before = {
            group = groupOf(1, "古法金交流群")
            group.applications += ImsApplication(StubServer.state.nextId(), group.id, 2, "想了解金价", Instant.now())
        }) {
            openGroupSettings(group.code)
            click("入群审核")
            waitForText("想了解金价")
            click("同意")
            waitForText("已同意")
            assertTrue(group.member(2) != null)
        }
    }

    // A user's page opens his fans groups: the public groups he owns, each with its way in.
    @Test
    fun aUsersFansGroupsListHisPublicGroups() = launch("shuibei://user/2", before = { groupOf(2, "黄金爱好者") }) {
        click("粉丝群")
        waitForText("黄金爱好者")
        click("申请入群")
        waitForTag("join_group_reason")
    }

    private fun openGroupSettings(code: String) {
        click("我的")
        click("我的群聊")
        waitForTag("my_groups_chat_$code")
        tagged("my_groups_chat_$code")[0].performClick()
        waitForTag("chat_more")
        tagged("chat_more")[0].performClick()
        waitForText("聊天信息")
    }

    // A group that seed user [ownerId] owns, made on the stub as its /social/groups call makes one.
    private fun groupOf(ownerId: Long, name: String): ImsConversation {
        val group = ImsConversation(StubServer.state.nextId(), "group", Instant.now()).apply {
            code = "G$id"; this.name = name; introduction = "交流金价"; this.ownerId = ownerId
            members += ImsMember(StubServer.state.nextId(), ownerId, "owner")
        }
        ims.conversations[group.id] = group
        return group
    }
}
