/*
 * Checks the pure decisions behind the chat and live list screens: what a group invite message
 * lets the current user do, which messages survive blocking, how chat titles are formed, whether a
 * live room click navigates or shows an error, and how customer service teams pair with their
 * conversations. Every message comes from one helper as a group invite, with sender ids written as
 * local- plus the numeric user id that the rules compare against.
 */
package com.garderex.userapp.message

import com.garderex.userapp.core.im.ImConversation
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.domain.model.CustomerServiceTeam
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.feature.live.LiveListEffect
import com.garderex.userapp.feature.live.resolveLiveListRoomClick
import com.garderex.userapp.feature.message.GroupInviteAction
import com.garderex.userapp.feature.message.MessageCustomerState
import com.garderex.userapp.feature.message.chatScreenTitle
import com.garderex.userapp.feature.message.filterVisible
import com.garderex.userapp.feature.message.resolveGroupInviteAction
import org.junit.Assert.assertEquals
import org.junit.Test

/** Rules the chat and live list jobs rest on: invite handling, visible messages, titles, room clicks. */
class SocialRulesTest {

    /**
     * The sender id also names the message, and the payload defaults to empty, which gives an
     * invite with neither inviter nor invitee.
     */
    private fun message(senderId: String, payload: Map<String, String> = emptyMap()) = ImMessage(
        messageId = "m-$senderId", targetId = "g1", scene = ImScene.GROUP, senderId = senderId,
        senderName = "n$senderId", senderAvatarUrl = null, text = "hi", timestamp = 1L,
        customType = "invite", customPayload = payload,
    )

    @Test
    fun groupInviteOpensForInviterRejectsOtherRecipientAndAcceptsOtherwise() {
        val invite = message("local-7", mapOf("inviterId" to "local-7", "inviteeId" to "local-9"))
        // User 7 matches inviterId local-7 and is sent to the group; user 8 is neither party and
        // is refused; user 9 is the named invitee and accepts.
        assertEquals(GroupInviteAction.OPEN_GROUP, resolveGroupInviteAction(invite, 7L))
        assertEquals(GroupInviteAction.INVALID_RECIPIENT, resolveGroupInviteAction(invite, 8L))
        assertEquals(GroupInviteAction.ACCEPT, resolveGroupInviteAction(invite, 9L))
        // Without an invitee anyone but the inviter may accept.
        assertEquals(GroupInviteAction.ACCEPT, resolveGroupInviteAction(message("local-7"), 8L))
    }

    @Test
    fun blockedSendersAreHiddenButOwnMessagesStay() {
        val own = message("local-1")
        val blocked = message("local-2")
        val other = message("local-3")
        // User 1's own message stays even though 1 is in the blocked set; only local-2's message
        // is removed.
        val visible = listOf(own, blocked, other).filterVisible(accountUserId = 1L, blockedUserIds = setOf(1L, 2L))
        assertEquals(listOf(own, other), visible)
    }

    @Test
    fun chatTitlesCarryTheCustomerServiceSuffixAndTheGroupCountOnce() {
        // The trailing space is trimmed, and a blank name falls back to 客服.
        assertEquals("金店客服", chatScreenTitle(ImTarget("t", ImScene.CUSTOMER_SERVICE, "金店客服 "), null, null))
        assertEquals("客服", chatScreenTitle(ImTarget("t", ImScene.CUSTOMER_SERVICE, " "), null, null))
        // The group count 5 replaces the (3) already in the given title instead of adding a second
        // count.
        assertEquals("Team(5)", chatScreenTitle(ImTarget("g", ImScene.GROUP, "x"), "Team(3)", 5))
    }

    @Test
    fun liveListClickEntersLivingAndScheduledRoomsOnly() {
        assertEquals(LiveListEffect.NavigateToRoom(4L), resolveLiveListRoomClick(4L, LiveRoomStatus.LIVING))
        assertEquals(LiveListEffect.NavigateToRoom(4L), resolveLiveListRoomClick(4L, LiveRoomStatus.SCHEDULED))
        // Ended and unknown (null) rooms each give an error effect with their own text instead of
        // navigation.
        assertEquals(LiveListEffect.ShowError("直播已结束"), resolveLiveListRoomClick(4L, LiveRoomStatus.ENDED))
        assertEquals(LiveListEffect.ShowError("直播间不存在"), resolveLiveListRoomClick(4L, null))
    }

    @Test
    fun customerTeamsListSalesFirstEachWithItsOwnCustomerServiceConversation() {
        fun conversation(id: String, scene: ImScene) = ImConversation(
            id = id, scene = scene, name = id, avatarUrl = null, lastMessage = "m-$id",
            lastMessageTimestamp = 1L, unreadCount = 2,
        )
        val state = MessageCustomerState(
            teams = listOf(CustomerServiceTeam(1, "技术支持", "tech"), CustomerServiceTeam(2, "回收顾问", "recycle"), CustomerServiceTeam(3, "销售顾问", "sales")),
            // A private chat that shares a team code is not that team's conversation.
            conversations = listOf(conversation("sales", ImScene.CUSTOMER_SERVICE), conversation("tech", ImScene.PRIVATE)),
        )
        // The teams are given as tech, recycle, sales; sales comes out first.
        assertEquals(listOf("sales", "recycle", "tech"), state.entries.map { it.team.code })
        // Only the CUSTOMER_SERVICE conversation with id sales pairs with a team; the private
        // conversation with id tech does not, and recycle has no conversation.
        assertEquals(listOf("m-sales", null, null), state.entries.map { it.conversation?.lastMessage })
    }
}
