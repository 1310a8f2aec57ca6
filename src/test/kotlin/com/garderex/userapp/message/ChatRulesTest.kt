/*
 * Checks, without the UI, the pure rules the chat screens call: which status a failed send gets
 * and whether it can be retried, how the server's copy of a message and a reload merge into the
 * shown list, when neighbouring messages group and show their time, how chat times read, how long
 * an invite link stays open, and what saving a group's name or introduction does to screen state.
 * Each test builds its messages through one helper, and the save test uses a fake repository that
 * records every update call and answers with a result the test can switch.
 */
package com.garderex.userapp.message

import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageStatus
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImSendUnconfirmedException
import com.garderex.userapp.core.im.canRetry
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.repository.GroupChatRepository
import com.garderex.userapp.feature.message.GroupEditTarget
import com.garderex.userapp.feature.message.createGroupInviteLink
import com.garderex.userapp.feature.message.customerConversationTime
import com.garderex.userapp.feature.message.formatChatTime
import com.garderex.userapp.feature.message.saveGroupInfo
import com.garderex.userapp.feature.message.mergeConfirmedMessage
import com.garderex.userapp.feature.message.mergeLatestMessages
import com.garderex.userapp.feature.message.sendFailureStatus
import com.garderex.userapp.feature.message.shouldMergeChatMessages
import com.garderex.userapp.feature.message.shouldShowTime
import com.garderex.userapp.navigation.DeepLinkRouter
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the chat screens rest on: send failure and retry, confirmation and recall merging, grouping, invite expiry. */
class ChatRulesTest {

    /**
     * Builds a private message from local-1 to local-2 whose text is derived from its id; only id,
     * time, status, sender, client id and recall flag vary between tests.
     */
    private fun message(
        id: String,
        timestamp: Long,
        status: ImMessageStatus = ImMessageStatus.SENT,
        sender: String = "local-1",
        clientId: String? = null,
        recalled: Boolean = false,
    ) = ImMessage(
        messageId = id, targetId = "local-2", scene = ImScene.PRIVATE, senderId = sender, senderName = "n",
        senderAvatarUrl = null, text = "t$id", timestamp = timestamp, status = status, recalled = recalled,
        clientMessageId = clientId,
    )

    @Test
    fun anUnconfirmedSendIsRecoveredWhileOtherFailuresAreResent() {
        // Only ImSendUnconfirmedException maps to UNCONFIRMED; an unrelated exception such as
        // IllegalStateException maps to FAILED.
        assertEquals(ImMessageStatus.UNCONFIRMED, sendFailureStatus(ImSendUnconfirmedException("timeout")))
        assertEquals(ImMessageStatus.FAILED, sendFailureStatus(IllegalStateException("offline")))
        // Both failure statuses offer a retry, while a send in flight or one already sent offers
        // none.
        assertTrue(ImMessageStatus.FAILED.canRetry)
        assertTrue(ImMessageStatus.UNCONFIRMED.canRetry)
        assertFalse(ImMessageStatus.SENDING.canRetry)
        assertFalse(ImMessageStatus.SENT.canRetry)
    }

    @Test
    fun theServerCopyReplacesThePendingBubbleButNeverUndoesARecall() {
        val pending = message("tmp-1", 10, ImMessageStatus.SENDING)
        val confirmed = message("srv-1", 11, clientId = "tmp-1")
        // The confirmed copy carries the pending bubble's id tmp-1 as its clientMessageId, and
        // that is how it takes the bubble's place: the list ends with one entry, not two.
        assertEquals(listOf(confirmed), mergeConfirmedMessage(listOf(pending), confirmed))

        val recalled = message("srv-1", 11, recalled = true)
        // When the list already holds srv-1 as recalled, a late confirmation with the same id
        // leaves the recalled entry as it is.
        assertEquals(listOf(recalled), mergeConfirmedMessage(listOf(recalled), confirmed))

        // A reload keeps a bubble still on its way, and drops one the server has confirmed.
        val other = message("tmp-2", 12, ImMessageStatus.SENDING)
        // The third argument lists the client ids still pending; tmp-1 is matched by the fresh
        // srv-1 and dropped, while tmp-2 has no server copy and stays after it.
        val latest = mergeLatestMessages(listOf(confirmed), listOf(pending, other), setOf("tmp-1", "tmp-2"))
        assertEquals(listOf("srv-1", "tmp-2"), latest.map { it.messageId })
    }

    @Test
    fun textsOfOneSenderWithinFiveMinutesMergeAndTimeShowsAfterLongerGaps() {
        val first = message("1", 0)
        // 300_000 ms is exactly five minutes, so the limit is inclusive; one millisecond more
        // splits the group, and a different sender does not merge even one second apart.
        assertTrue(shouldMergeChatMessages(first, message("2", 300_000)))
        assertFalse(shouldMergeChatMessages(first, message("2", 300_001)))
        assertFalse(shouldMergeChatMessages(first, message("2", 1_000, sender = "local-3")))
        val list = listOf(first, message("2", 300_000), message("3", 600_001))
        // The first message shows its time; the second, at the five-minute mark, does not; the
        // third is 300_001 ms after the second and shows it.
        assertEquals(listOf(true, false, true), list.indices.map { shouldShowTime(list, it) })
    }

    @Test
    fun aMessageTimeReadsOnTheUtcPlusEightClockLikeTheConversationList() {
        // 2023-11-14 22:13:20 UTC is 06:13 the next morning in UTC+8.
        val time = 1_700_000_000_000L
        assertEquals("06:13", formatChatTime(time))
        // The chat time equals the clock part (the last five characters) of the conversation
        // list's time for the same instant, so both screens agree.
        assertEquals(customerConversationTime(time).takeLast(5), formatChatTime(time))
    }

    @Test
    fun aGroupInviteLinkOpensTheJoinPageForSevenDaysOnly() {
        val now = 1_000_000L
        val link = createGroupInviteLink("G7", now)
        // Seven days is 604_800_000 ms, so the link expires at 605_800_000.
        assertEquals(now + 7L * 24 * 3600 * 1000, link.expiresAtMs)
        // At creation time the router turns the link's url into the join_group route carrying the
        // group code.
        assertEquals("join_group/G7", DeepLinkRouter.parse(link.url, now))
        // At exactly expiresAtMs the router returns null, so the link is open only before that
        // instant.
        assertNull(DeepLinkRouter.parse(link.url, link.expiresAtMs))
    }
    // Saving a group's name sends it trimmed with the introduction and avatar kept; a refusal keeps the editor open with the server's word.
    @Test
    fun aSavedGroupNameIsTrimmedAndARefusalKeepsTheEditorOpen() = runBlocking {
        val sent = mutableListOf<List<Any?>>()
        var answer: ApiResult<Unit> = ApiResult.Success(Unit)
        // Each update call is recorded as its four arguments and answered with whatever answer
        // holds at that moment, so the second save can be made to fail.
        val repository = groups { id, name, introduction, avatar -> sent += listOf(id, name, introduction, avatar); answer }
        val data = GroupChat(5, "G5", "旧名", "旧介绍", null, isInGroup = true, isOwner = true)
        val group = mutableStateOf<GroupChat?>(data)
        val editTarget = mutableStateOf<GroupEditTarget?>(GroupEditTarget.NAME)
        val message = mutableStateOf<String?>(null)
        val saving = mutableStateOf(false)
        // The name input has surrounding spaces; the group has no avatar, which reaches update as
        // an empty string per the assertion below.
        saveGroupInfo(GroupEditTarget.NAME, data, repository, saving, mutableStateOf("  新名 "), group, editTarget, message)
        assertEquals(listOf<Any?>(5L, "新名", "旧介绍", ""), sent.single())
        assertEquals("新名", group.value?.name)
        // A successful save closes the editor by clearing the edit target and reports success
        // through message.
        assertNull(editTarget.value)
        assertEquals("保存成功", message.value)

        answer = ApiResult.Error(403, "只有群主或管理员可以操作")
        editTarget.value = GroupEditTarget.INTRODUCTION
        // The second save starts from the already renamed group, so its request carries 新名 with
        // the new introduction.
        saveGroupInfo(GroupEditTarget.INTRODUCTION, group.value!!, repository, saving, mutableStateOf("新介绍"), group, editTarget, message)
        assertEquals(listOf<Any?>(5L, "新名", "新介绍", ""), sent.last())
        // On refusal the shown group keeps its old introduction, the editor stays on INTRODUCTION,
        // the server's text is shown and saving is reset.
        assertEquals("旧介绍", group.value?.introduction)
        assertEquals(GroupEditTarget.INTRODUCTION, editTarget.value)
        assertEquals("只有群主或管理员可以操作", message.value)
        assertFalse(saving.value)
    }

    /**
     * A fake repository in which only update does work; every other member throws, so the test
     * also fails if saveGroupInfo calls any of them.
     */
    private fun groups(onUpdate: (Long, String, String?, String?) -> ApiResult<Unit>) = object : GroupChatRepository {
        override suspend fun listForUser(userId: Long): ApiResult<List<GroupChat>> = error("unused")
        override suspend fun create(name: String, introduction: String, creatorUserId: Long, avatarUrl: String): ApiResult<String> = error("unused")
        override suspend fun detail(chatCode: String): ApiResult<GroupChat> = error("unused")
        override suspend fun update(id: Long, name: String, introduction: String?, avatarUrl: String?) = onUpdate(id, name, introduction, avatarUrl)
    }
}
