/*
 * Builds ArticleDetailViewModel and ArticleCreateViewModel on fakes that answer by method name,
 * then checks their state, their effects and the repository calls they record. The detail view
 * model gets a session flow, an empty block list and a user repository whose every call returns
 * one user with the chosen verify status. The article repository answers from `answers` first.
 * Otherwise getDetail returns note 7, getCommentsPage returns an empty page, and every other call
 * returns Unit. One test swaps in its own repository to hold a comments call open, and the last
 * two tests check share payload decoding and share links against DeepLinkRouter.
 */
package com.garderex.userapp.article

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.ArticleDetail
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.feature.article.ArticleCreateEffect
import com.garderex.userapp.feature.article.ArticleCreateEvent
import com.garderex.userapp.feature.article.ArticleCreateViewModel
import com.garderex.userapp.feature.article.ArticleDetailEffect
import com.garderex.userapp.feature.article.ArticleDetailEvent
import com.garderex.userapp.feature.article.ArticleDetailViewModel
import com.garderex.userapp.feature.share.ProductShareBusiness
import com.garderex.userapp.feature.share.ProductShareData
import com.garderex.userapp.navigation.DeepLinkRouter
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The branches the article jobs rest on: optimistic like/collect, the comment and publish checks, login and edit. */
class ArticleRulesTest : RulesTest() {
    /** Answers by method name; anything not listed succeeds with Unit. */
    private val answers = mutableMapOf<String, Any>()

    @Test
    fun aFailedLikeRestoresTheCountAndTheMarkAndSaysSo() = runBlocking {
        answers["toggle"] = ApiResult.Error(code = 500, message = "busy")
        val viewModel = detail()
        assertEquals(5L, viewModel.uiState.value.detail?.likeCount)
        // The like is applied at once and rolled back when toggle fails, so the count returns to 5
        // and the heart clears.
        viewModel.sendEvent(ArticleDetailEvent.ToggleLike)
        assertEquals(ArticleDetailEffect.ShowToast("点赞失败"), viewModel.nextEffect())
        assertEquals(5L, viewModel.uiState.value.detail?.likeCount)
        assertFalse(viewModel.uiState.value.detail!!.liked)
        assertEquals("toggle[0, 7, null]", calls.single { it.startsWith("toggle") })

        answers["toggle"] = ApiResult.Success(Unit)
        // With toggle succeeding, the optimistic collect stays: the count goes from 0 to 1 and the
        // note is marked collected.
        viewModel.sendEvent(ArticleDetailEvent.ToggleCollect)
        assertEquals(1L, viewModel.uiState.value.detail?.collectCount)
        assertTrue(viewModel.uiState.value.detail!!.collected)
    }

    @Test
    fun withoutASessionActionsGoToLoginAndReachNoServer() = runBlocking {
        // observeSession emits null, so every action that needs an account turns into a login
        // request.
        val viewModel = detail(session = null)
        viewModel.sendEvent(ArticleDetailEvent.ToggleLike)
        assertEquals(ArticleDetailEffect.NavigateToLogin, viewModel.nextEffect())
        viewModel.sendEvent(ArticleDetailEvent.AddComment("好文"))
        assertEquals(ArticleDetailEffect.NavigateToLogin, viewModel.nextEffect())
        assertTrue(calls.none { it.startsWith("toggle") || it.startsWith("addComment") })
    }

    @Test
    fun aCommentNeedsARealNameFirstAndThenText() = runBlocking {
        val viewModel = detail(verify = VerifyStatus.UNVERIFIED)
        viewModel.sendEvent(ArticleDetailEvent.AddComment("   "))
        // Even blank text gets the real-name demand first, so the verification check comes before
        // the blank-text check.
        assertEquals(ArticleDetailEffect.RequireRealName, viewModel.nextEffect())

        val verified = detail()
        verified.sendEvent(ArticleDetailEvent.AddComment("   "))
        assertEquals(ArticleDetailEffect.ShowToast("有内容才能发送哦"), verified.nextEffect())
        assertTrue(calls.none { it.startsWith("addComment") })

        // The text is trimmed before sending. A posted comment emits the toast before
        // CommentSubmitted and raises the count from 0 to 1.
        verified.sendEvent(ArticleDetailEvent.AddComment("  好文  "))
        assertEquals(ArticleDetailEffect.ShowToast("您的评论已发布"), verified.nextEffect())
        assertEquals(ArticleDetailEffect.CommentSubmitted, verified.nextEffect())
        assertEquals("addComment[7, 好文]", calls.single { it.startsWith("addComment") })
        assertEquals(1L, verified.uiState.value.detail?.commentCount)
    }

    @Test
    fun aFailedFirstLoadShowsTheErrorViewButARefreshKeepsTheShownNote() = runBlocking {
        answers["getDetail"] = ApiResult.Error(code = 404, message = "笔记不存在")
        val missing = detail()
        // A failed first load leaves no note and puts the server's message in detailError for the
        // error view.
        assertNull(missing.uiState.value.detail)
        assertEquals("笔记不存在", missing.uiState.value.detailError)

        answers["getDetail"] = ApiResult.Success(note())
        val shown = detail()
        answers["getDetail"] = ApiResult.Error(code = 500, message = "服务繁忙")
        shown.sendEvent(ArticleDetailEvent.Refresh)
        // A failing refresh only shows a toast; the note already shown stays, and no error view
        // replaces it.
        assertEquals(ArticleDetailEffect.ShowToast("服务繁忙"), shown.nextEffect())
        assertEquals("古法金", shown.uiState.value.detail?.title)
        assertNull(shown.uiState.value.detailError)
    }

    @Test
    fun publishingChecksImagesTitleAndTextInOrderAndEditingKeepsTheId() = runBlocking {
        val viewModel = create()
        viewModel.sendEvent(ArticleCreateEvent.TitleChanged("标题"))
        viewModel.sendEvent(ArticleCreateEvent.Submit(asDraft = false))
        // A new note has no images, so the image check fires even though a title is set.
        assertEquals(ArticleCreateEffect.ShowToast("请上传图片"), viewModel.nextEffect())

        answers["getDetail"] = ApiResult.Success(note().copy(content = "", title = ""))
        // Loading note 7 brings its image but an empty title and text, replacing the typed title.
        viewModel.sendEvent(ArticleCreateEvent.LoadForEdit(7))
        viewModel.sendEvent(ArticleCreateEvent.Submit(asDraft = false))
        assertEquals(ArticleCreateEffect.ShowToast("请输入标题"), viewModel.nextEffect())
        // A 40-character title passes the title check; the recorded save shows it cut to 20.
        viewModel.sendEvent(ArticleCreateEvent.TitleChanged("x".repeat(40)))
        viewModel.sendEvent(ArticleCreateEvent.Submit(asDraft = false))
        assertEquals(ArticleCreateEffect.ShowToast("请输入正文"), viewModel.nextEffect())
        assertTrue(calls.none { it.startsWith("saveArticle") })

        answers["saveArticle"] = ApiResult.Success(7L)
        viewModel.sendEvent(ArticleCreateEvent.ContentChanged(" 正文 "))
        viewModel.sendEvent(ArticleCreateEvent.Submit(asDraft = true))
        assertEquals(ArticleCreateEffect.ShowToast("已保存为草稿"), viewModel.nextEffect())
        assertEquals(ArticleCreateEffect.PublishSuccess, viewModel.nextEffect())
        // The draft is saved with status 0 and trimmed text. The id 7 from the edit goes last, so
        // the edit saves under the same note.
        assertEquals("saveArticle[${"x".repeat(20)}, 正文, [a.png], 0, 1, null, 7]", calls.single { it.startsWith("saveArticle") })
        assertFalse(viewModel.uiState.value.submitting)
    }

    @Test
    fun aRefreshEndsThoughACommentLikeReloadedTheCommentsMeanwhile() = runBlocking {
        // hold makes the next comments-page call suspend, and held keeps that call's continuation
        // so the test decides when it returns.
        var hold = false
        var held: Continuation<Any?>? = null
        val viewModel = detail(articleRepository = repository { name, args ->
            when (name) {
                "getDetail" -> ApiResult.Success(note())
                "getCommentsPage" -> if (hold) {
                    hold = false
                    // A suspend call's continuation arrives as its last argument. Returning
                    // COROUTINE_SUSPENDED leaves the caller waiting until the continuation is
                    // resumed.
                    held = args.last() as Continuation<Any?>
                    COROUTINE_SUSPENDED
                } else {
                    ApiResult.Success(Pair(emptyList<Any>(), 0))
                }
                else -> ApiResult.Success(Unit)
            }
        })
        // Set only after construction, so the initial comments load is answered at once and the
        // refresh's call is the one held.
        hold = true
        viewModel.sendEvent(ArticleDetailEvent.Refresh)
        assertTrue(viewModel.uiState.value.isRefreshing)
        // Liking a comment reloads page 1 while the refresh's page is still on its way.
        viewModel.sendEvent(ArticleDetailEvent.LikeComment(3))
        // Completing the held page must end the refresh even though the comment like's reload
        // finished first.
        held!!.resume(ApiResult.Success(Pair(emptyList<Any>(), 0)))
        assertFalse(viewModel.uiState.value.isRefreshing)
    }

    /**
     * Note 7 by user 2, with 5 likes and no collects or comments: the starting numbers the tests
     * count from.
     */
    private fun note() = ArticleDetail(
        id = 7, title = "古法金", content = "看工艺", images = listOf("a.png"), userId = 2, userName = "李四", userAvatar = "",
        publishTime = "2025-01-10 10:00:00", likeCount = 5, liked = false, collectCount = 0, collected = false,
        commentCount = 0, followed = false,
    )

    /**
     * The session defaults to a signed-in user; passing null makes observeSession emit null.
     */
    private fun detail(
        session: Session? = Session("t", 1, "张三", "13800000001"),
        verify: VerifyStatus = VerifyStatus.VERIFIED,
        articleRepository: ArticleRepository = articles(),
    ) =
        ArticleDetailViewModel(
            articleId = 7,
            repository = articleRepository,
            userRepository = users(verify),
            authRepository = fake(AuthRepository::class.java) { name -> if (name == "observeSession") flowOf(session) else Unit },
            contentSafetyRepository = fake(ContentSafetyRepository::class.java) { name ->
                if (name == "blockedUserIds") emptySet<Long>() else Unit
            },
            dispatchers = dispatchers,
        )

    /**
     * Uses a real ImagePicker; in these tests images come only from a loaded note.
     */
    private fun create() = ArticleCreateViewModel(
        repository = articles(),
        userRepository = users(VerifyStatus.VERIFIED),
        imagePicker = ImagePicker(),
        dispatchers = dispatchers,
    )

    private fun articles(): ArticleRepository = fake(ArticleRepository::class.java) { name ->
        answers[name] ?: when (name) {
            "getDetail" -> ApiResult.Success(note())
            "getCommentsPage" -> ApiResult.Success(Pair(emptyList<Any>(), 0))
            else -> ApiResult.Success(Unit)
        }
    }

    private fun users(verify: VerifyStatus): UserRepository = fake(UserRepository::class.java) {
        ApiResult.Success(User(1, "张三", null, Gender.UNKNOWN, "13800000001", 1, 0, 0, verify))
    }

    private suspend fun ArticleDetailViewModel.nextEffect() = effect.next()
    private suspend fun ArticleCreateViewModel.nextEffect() = effect.next()

    /** The share page opens only on a whole payload with a title and a supported share domain; any other goes back. */
    @Test
    fun aSharePayloadOpensOnlyWholeAndForASupportedDomain() {
        // One payload serves all four decode cases: a round trip, a foreign domain, a blank title
        // and a cut-off encoding.
        val data = ProductShareData(ProductShareBusiness.GROUP_BUY, 502, "足银平安扣 团购", "", "¥20.00")
        assertEquals(data, ProductShareData.decode(data.encode()))
        assertNull(ProductShareData.decode(data.copy(shareDomain = "https://share.example.com").encode()))
        assertNull(ProductShareData.decode(data.copy(title = " ").encode()))
        // Dropping the last six characters of the encoding must be refused rather than decoded in
        // part.
        assertNull(ProductShareData.decode(data.encode().dropLast(6)))
    }

    /** A share link of the test host, or an old one of the legacy production host, opens the product as its deep link does. */
    @Test
    fun aShareLinkOfTheTestOrLegacyHostOpensTheProduct() {
        val data = ProductShareData(ProductShareBusiness.MALL, 7, "足金手镯", "", "¥1.00")
        // The deep link must parse to a route. Each share URL host and the legacy share path must
        // give that same route.
        val route = DeepLinkRouter.parse(data.deepLink)
        assertTrue(route != null)
        assertEquals(route, DeepLinkRouter.parse(data.copy(shareDomain = "https://h5.mall-site.example").shareUrl))
        assertEquals(route, DeepLinkRouter.parse(data.copy(shareDomain = "https://test.mall-site.example").shareUrl))
        assertEquals(route, DeepLinkRouter.parse("https://www.mall-site.example/share/product/mall/7"))
    }
}
