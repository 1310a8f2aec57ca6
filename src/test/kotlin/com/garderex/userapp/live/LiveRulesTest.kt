/*
 * Exercises the live and message rules directly, with no screen or server: each test hands a
 * function or coordinator inputs built inline and checks what comes back. Live activity paging is
 * driven through a fetch lambda that answers by page number. Unread counts come from a fake
 * repository whose answers stay pending until the test completes them, so the test controls their
 * order against a session change. The clipboard parser and the drag decision are plain functions
 * checked on sample values.
 */
package com.garderex.userapp.live

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.model.MessageNoticePage
import com.garderex.userapp.domain.model.MessageNoticeType
import com.garderex.userapp.domain.model.MessageUnreadCounts
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.model.UserLiveActivity
import com.garderex.userapp.domain.repository.MessageNoticeRepository
import com.garderex.userapp.feature.live.LiveRoomEvent
import com.garderex.userapp.feature.live.extractLiveShareCodeFromClipboard
import com.garderex.userapp.feature.live.liveRoomSwitchEventForDrag
import com.garderex.userapp.feature.live.loadAllUserLiveActivity
import com.garderex.userapp.feature.message.MessageUnreadCoordinator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Rules of a user's live activity paging, of the unread notice counts the message centre shows, of the share code read
 * from the clipboard and of the room a released swipe switches to.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LiveRulesTest {

    /**
     * Only the id matters to the paging checks; the title is derived from it so that rooms stay
     * distinct.
     */
    private fun room(id: Long) = LiveRoom(id = id, merchantId = 1, title = "r$id", coverImg = "", status = LiveRoomStatus.ENDED)

    @Test
    fun liveActivityPagesUpToTheTotalAndKeepsEachRoomOnce() = runTest {
        // Page 2 repeats room 2 from page 1, so of the four rooms fetched only the ids 1, 2 and 3
        // may remain, which also meets the total of 3.
        val pages = mapOf(1 to listOf(room(1), room(2)), 2 to listOf(room(2), room(3)))
        // The fetch answers by page alone, and getValue throws for any page other than 1 or 2, so
        // the test fails if paging goes past the total.
        val result = loadAllUserLiveActivity(7, 2) { _, page, _ -> ApiResult.Success(UserLiveActivity(true, pages.getValue(page), 3)) }
        assertEquals(listOf(1L, 2L, 3L), (result as ApiResult.Success).data.rooms.map { it.id })
    }

    @Test
    fun aNonAnchorHasNoRoomsAndAPageOfNoNewRoomsIsAnError() = runTest {
        // The first field is false here, so the room this page carries must not reach the result.
        val notAnchor = loadAllUserLiveActivity(7, 2) { _, _, _ -> ApiResult.Success(UserLiveActivity(false, listOf(room(1)), 1)) }
        assertEquals(emptyList<LiveRoom>(), (notAnchor as ApiResult.Success).data.rooms)
        // The server keeps answering the same full page while claiming more: paging stops instead of looping.
        val stuck = loadAllUserLiveActivity(7, 2) { _, _, _ -> ApiResult.Success(UserLiveActivity(true, listOf(room(1), room(2)), 10)) }
        // Every page answers rooms 1 and 2 while claiming 10, so page 2 adds nothing new and the
        // result is an Error rather than a partial list.
        assertTrue(stuck is ApiResult.Error)
    }

    @Test
    fun unreadCountsFollowTheAccountAndDropAnAnswerForTheAccountBefore() = runTest(UnconfinedTestDispatcher()) {
        // One deferred per user id lets the test choose when, and in which order, each account's
        // answer arrives.
        val answers = mutableMapOf<Long, CompletableDeferred<MessageUnreadCounts>>()
        val repository = object : MessageNoticeRepository {
            // getOrPut makes the coordinator's request and the test's getValue share the same
            // deferred, whichever of them comes first.
            override suspend fun getUnreadCounts(userId: Long) =
                ApiResult.Success(answers.getOrPut(userId) { CompletableDeferred() }.await())
            override suspend fun getMessages(type: MessageNoticeType, page: Int, limit: Int): ApiResult<MessageNoticePage> =
                error("not called")
        }
        val session = MutableStateFlow<Session?>(Session(token = "a", userId = 1, nickName = "", phone = ""))
        // backgroundScope is cancelled when runTest ends, so the coordinator's collection does not
        // keep the test running.
        val coordinator = MessageUnreadCoordinator(repository, session, backgroundScope)
        // Under the unconfined dispatcher, start runs eagerly, so user 1's request is already
        // waiting before the session changes.
        coordinator.start()
        // User 2's session arrives while user 1's request is still pending.
        session.value = Session(token = "b", userId = 2, nickName = "", phone = "")
        // User 1's late answer is dropped; user 2's is shown.
        answers.getValue(1).complete(MessageUnreadCounts(comment = 5))
        // Completing user 1's answer resumes at once; a total still at zero shows comment = 5 was
        // not applied.
        assertEquals(0L, coordinator.counts.value.total)
        answers.getValue(2).complete(MessageUnreadCounts(like = 2))
        assertEquals(2L, coordinator.counts.value.like)
        // Signing out clears the counts.
        session.value = null
        // Back to the default counts object, not just a zero total.
        assertEquals(MessageUnreadCounts(), coordinator.counts.value)
    }

    @Test
    fun aShareCodeIsReadFromTheRoomsShareTextOrLinkAndFromNoOtherText() {
        assertEquals("LV11234", extractLiveShareCodeFromClipboard("【水贝源头直播】复制口令 LV11234 打开App进入直播间"))
        // The link form carries the code in its code query parameter.
        assertEquals("LV11234", extractLiveShareCodeFromClipboard("http://127.0.0.1:3001/live?code=LV11234"))
        // Text with no code gives null.
        assertNull(extractLiveShareCodeFromClipboard("今天金价多少"))
    }

    @Test
    fun aSwipeUpPastTheThresholdGoesToTheNextRoomAndDownToThePrevious() {
        // A negative drag is upward: -200 is past 160 in size and goes to the next room, while
        // +200 goes to the previous one.
        assertEquals(LiveRoomEvent.SwitchToNextRoom, liveRoomSwitchEventForDrag(-200f, 160f))
        assertEquals(LiveRoomEvent.SwitchToPreviousRoom, liveRoomSwitchEventForDrag(200f, 160f))
        // -100 stays within 160, so no switch is made.
        assertNull(liveRoomSwitchEventForDrag(-100f, 160f))
    }
}
