/*
 * Tests the ranking view model's paging, failure handling and own-place loading, plus the pure
 * helpers behind the own-place hint, the place lookup and the auto-load trigger. The view model
 * tests use fake repositories that serve fixed pages, record each request and can hold a call
 * open. They send events and then read `currentState` at once, so they rely on each event being
 * handled by the time `sendEvent` returns.
 */
package com.garderex.userapp.ranking

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.data.remote.dto.CurrentVIPRankingDto
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.repository.RankingRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.feature.ranking.RankingEffect
import com.garderex.userapp.feature.ranking.RankingEvent
import com.garderex.userapp.feature.ranking.RankingUser
import com.garderex.userapp.feature.ranking.RankingViewModel
import com.garderex.userapp.feature.ranking.personalRankingHint
import com.garderex.userapp.feature.ranking.resolveCurrentRanking
import com.garderex.userapp.feature.ranking.shouldAutoLoadRankingList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ranking's paging, failure and current-place rules. */
class RankingRulesTest : RulesTest() {
    /**
     * Builds a ranking user whose nickname comes from the uid. Only the uid and the experience
     * vary between calls.
     */
    private fun user(uid: Long, experience: Long = 0) = RankingUser(uid, "会员$uid", "", 1, experience)

    /** Answers each page from [pages] (page number to result) and records the requests. */
    private class Pages(val pages: MutableMap<Int, ApiResult<List<RankingUser>>>) : RankingRepository {
        // Holds the (page, limit) pair of each list request, in call order.
        val requests = mutableListOf<Pair<Int, Int>>()
        var currentRequests = 0
        override suspend fun getRankingList(page: Int, limit: Int): ApiResult<List<RankingUser>> {
            requests += page to limit
            // `getValue` throws for a page that is not in the map, so an unexpected page request
            // fails the test.
            return pages.getValue(page)
        }
        override suspend fun getCurrentRanking(): ApiResult<CurrentVIPRankingDto> {
            // Counts the own-place requests. The answer is always a successful rank 1.
            currentRequests++
            return ApiResult.Success(CurrentVIPRankingDto(rank = 1, eligible = true))
        }
        override suspend fun getTopThree(): ApiResult<List<RankingUser>> = ApiResult.Success(emptyList())
    }

    @Test
    fun aFullPageLeavesMoreToLoadAndTheNextPageAppendsOnlyNewUsersUntilAShortPage() {
        // Page 1 holds 100 users. Page 2 repeats user 100 and adds user 101, which tests that
        // duplicates are dropped when pages are joined.
        val repository = Pages(mutableMapOf(1 to ApiResult.Success((1L..100L).map { user(it) }), 2 to ApiResult.Success(listOf(user(100), user(101)))))
        val viewModel = RankingViewModel(repository)
        viewModel.sendEvent(RankingEvent.Load)
        viewModel.sendEvent(RankingEvent.Load)
        // Two Load events make a single request. The view model asks for a limit of 103, and the
        // 100-user page still leaves `hasMore` true.
        assertEquals(listOf(1 to 103), repository.requests)
        assertTrue(viewModel.currentState.hasMore)
        // Without a profile there is no current user, so the own place is not asked for.
        assertEquals(0, repository.currentRequests)
        assertFalse(viewModel.currentState.currentRankLoading)

        viewModel.sendEvent(RankingEvent.LoadMore)
        assertEquals(2 to 103, repository.requests.last())
        // User 100 is not added twice, so the list runs from 1 to 101.
        assertEquals((1L..101L).toList(), viewModel.currentState.others.map { it.uid })
        assertFalse(viewModel.currentState.hasMore)
        viewModel.sendEvent(RankingEvent.LoadMore)
        // Once a short page has cleared `hasMore`, LoadMore sends no request.
        assertEquals(2, repository.requests.size)
    }

    @Test
    fun aFailedFirstLoadShowsTheErrorWhileAFailedRefreshKeepsTheListAndOnlyToasts() = runBlocking {
        // A timeout on page 1 turns into the generic network message, both in the state and in a
        // toast.
        val repository = Pages(mutableMapOf(1 to ApiResult.NetworkError(NetworkErrorType.TIMEOUT, null)))
        val viewModel = RankingViewModel(repository)
        viewModel.sendEvent(RankingEvent.Load)
        assertEquals("网络异常，请稍后重试", viewModel.currentState.errorMessage)
        // `withTimeout` makes a missing effect fail the test instead of waiting forever.
        assertEquals(RankingEffect.ShowToast("网络异常，请稍后重试"), withTimeout(1_000) { viewModel.effect.first() })

        // The page map can be changed, so the same fake first answers with a success for the
        // refresh and then with a server error.
        repository.pages[1] = ApiResult.Success(listOf(user(7)))
        viewModel.sendEvent(RankingEvent.Refresh)
        assertNull(viewModel.currentState.errorMessage)
        repository.pages[1] = ApiResult.Error(500, "服务繁忙")
        viewModel.sendEvent(RankingEvent.Refresh)
        // A failed refresh keeps the list it already had, leaves no error message and ends
        // refreshing. Only the server's message is toasted.
        assertEquals(listOf(7L), viewModel.currentState.others.map { it.uid })
        assertNull(viewModel.currentState.errorMessage)
        assertFalse(viewModel.currentState.refreshing)
        assertEquals(RankingEffect.ShowToast("服务繁忙"), withTimeout(1_000) { viewModel.effect.first() })
    }

    @Test
    fun aPageLoadedWhileTheOwnPlaceIsOnItsWayStillShowsTheOwnPlace() {
        // The deferred value keeps `getCurrentRanking` waiting until it is completed later in the
        // test. This lets both pages load while the own place is still pending.
        val place = CompletableDeferred<ApiResult<CurrentVIPRankingDto>>()
        val repository = object : RankingRepository {
            override suspend fun getRankingList(page: Int, limit: Int): ApiResult<List<RankingUser>> =
                ApiResult.Success((1L..100L).map { user(page * 1000 + it) })
            override suspend fun getCurrentRanking(): ApiResult<CurrentVIPRankingDto> = place.await()
            override suspend fun getTopThree(): ApiResult<List<RankingUser>> = ApiResult.Success(emptyList())
        }
        val profile = User(1, "张三", null, Gender.MALE, "13800000001", 1, 0, 0, VerifyStatus.VERIFIED)
        // The user repository answers `getProfile` with the profile and every other call with
        // null. This gives the view model a current user, so it asks for the own place.
        val viewModel = RankingViewModel(repository, repository<UserRepository> { name, _ -> if (name == "getProfile") ApiResult.Success(profile) else null })
        viewModel.sendEvent(RankingEvent.Load)
        viewModel.sendEvent(RankingEvent.LoadMore)
        assertEquals(200, viewModel.currentState.others.size)
        place.complete(ApiResult.Success(CurrentVIPRankingDto(rank = 5, eligible = true)))
        // The own place that arrives after LoadMore is still applied, and the loading flag is
        // cleared.
        assertFalse(viewModel.currentState.currentRankLoading)
        assertEquals(5, viewModel.currentState.currentRank?.rank)
    }

    @Test
    fun theOwnPlaceHintTellsListedIneligibleTiedAndTheDistanceToTheTopTen() {
        assertEquals("排名加载中", personalRankingHint(null, loading = true))
        assertEquals("当前账号不参与排行", personalRankingHint(CurrentVIPRankingDto(rank = 3, eligible = false), false))
        // An eligible rank of 100 counts as listed. Ineligible wins over any rank, and a null
        // place while loading shows the loading text.
        assertEquals("已上榜", personalRankingHint(CurrentVIPRankingDto(rank = 100, eligible = true), false))
        assertEquals("与第10名同分，暂未进入前10", personalRankingHint(CurrentVIPRankingDto(rank = 101, distanceToTopTen = 0, eligible = true), false))
        // At rank 101, a distance of 0 means a tie with tenth place. Any other distance is shown
        // with thousands separators.
        assertEquals("未进入前10，距离前10还需 1,234,567", personalRankingHint(CurrentVIPRankingDto(rank = 101, distanceToTopTen = 1_234_567, eligible = true), false))
    }

    @Test
    fun aPlaceFoundInTheListCountsFromRankFourAndMeasuresTheGapToTenth() {
        val top = listOf(user(1, 900), user(2, 800), user(3, 700))
        // Users 4 to 13 have an experience of 600 minus 10 for each step after uid 4, so uid 10
        // has 540 and uid 13 has 510.
        val others = (4L..13L).map { user(it, 600 - (it - 4) * 10) }
        // Rank 13 (510) against tenth place (540).
        val below = resolveCurrentRanking(top, others, currentUserId = 13)!!
        assertEquals(13, below.rank)
        // The gap is tenth place's 540 minus 510, which gives 30. A user already in the top ten,
        // such as uid 2, has a gap of 0.
        assertEquals(30L, below.distanceToTopTen)
        assertEquals(0L, resolveCurrentRanking(top, others, currentUserId = 2)!!.distanceToTopTen)
        // Someone in neither list has no place; without a known user there is nothing to show.
        assertNull(resolveCurrentRanking(top, others, currentUserId = null, currentUser = user(99))!!.rank)
        // A known current user found in neither list gives a place with a null rank. With no
        // current user the result is null.
        assertNull(resolveCurrentRanking(top, others, currentUserId = 99))
    }

    @Test
    fun theListLoadsMoreOnlyAfterTheUsersOwnScrollHasReachedItsEnd() {
        fun check(scrolled: Boolean, hasMore: Boolean = true, loadingMore: Boolean = false, last: Int = 19) =
            shouldAutoLoadRankingList(scrolled, true, hasMore, false, loadingMore, false, last, 20)
        assertTrue(check(scrolled = true))
        assertFalse(check(scrolled = false))
        assertFalse(check(scrolled = true, hasMore = false))
        assertFalse(check(scrolled = true, loadingMore = true))
        assertFalse(check(scrolled = true, last = 17))
    }
}
