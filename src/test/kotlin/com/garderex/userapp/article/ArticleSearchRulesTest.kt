/*
 * Drives ArticleSearchViewModel on fakes and checks its per-tab keywords, product search history,
 * article paging and the failure and sign-out paths. One product repository fake is shared by
 * SearchProductsUseCase and the view model, so all getProducts calls land in one record. History
 * goes through ProductSearchHistoryStore over a storage fake backed by `stored`. The session is a
 * MutableStateFlow that the test can clear. Article and user-search results come from `answers`,
 * and the user repository fails every call with a 404.
 */
package com.garderex.userapp.article

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.model.UserSearchPage
import com.garderex.userapp.domain.model.UserSearchResult
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.HomeRepository
import com.garderex.userapp.domain.repository.ProductRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.usecase.SearchProductsUseCase
import com.garderex.userapp.feature.article.ArticleSearchEffect
import com.garderex.userapp.feature.article.ArticleSearchEvent
import com.garderex.userapp.feature.article.ArticleSearchTab
import com.garderex.userapp.feature.article.ArticleSearchViewModel
import com.garderex.userapp.feature.product.ProductSearchHistoryStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The article search's rules: product history, article paging, per-tab words on tab switches, and the error paths. */
class ArticleSearchRulesTest : RulesTest() {
    /** Answers by method name; anything not listed succeeds with Unit. */
    private val answers = mutableMapOf<String, Any>()
    /**
     * Backing map for every storage() instance, so a fresh ProductSearchHistoryStore reads what
     * the view model wrote.
     */
    private val stored = mutableMapOf<String, String>()
    /**
     * Setting it to null signs out while the view model is observing it.
     */
    private val session = MutableStateFlow<Session?>(Session("t", 1, "张三", "13800000001"))

    @Test
    fun productSearchesKeepTheirWordsNewestFirstUntilCleared() {
        val viewModel = search(ArticleSearchTab.PRODUCT)
        // The padded word is stored and searched trimmed.
        viewModel.sendEvent(ArticleSearchEvent.KeywordChanged(" 手镯 "))
        viewModel.sendEvent(ArticleSearchEvent.Search)
        viewModel.sendEvent(ArticleSearchEvent.KeywordChanged("项链"))
        viewModel.sendEvent(ArticleSearchEvent.Search)
        // Picking 手镯 from history searches it again and moves it to the front, so [项链, 手镯] becomes
        // [手镯, 项链].
        viewModel.sendEvent(ArticleSearchEvent.SelectProductKeyword("手镯"))
        assertEquals(listOf("手镯", "项链"), viewModel.uiState.value.productSearchHistory)
        assertEquals("手镯", viewModel.uiState.value.keyword)
        assertEquals(listOf("手镯", "项链"), ProductSearchHistoryStore(storage()).load())
        // The keyword is the third recorded argument: null for the recommendations loaded when the
        // tab opens, then the three searches.
        assertEquals(listOf(null, "手镯", "项链", "手镯"), calls.filter { it.startsWith("getProducts") }.map { it.split(", ")[2].takeUnless { k -> k == "null" } })

        viewModel.sendEvent(ArticleSearchEvent.ClearProductHistory)
        assertTrue(viewModel.uiState.value.productSearchHistory.isEmpty())
        assertTrue(ProductSearchHistoryStore(storage()).load().isEmpty())
    }

    @Test
    fun articlePagesAppendWhileFullAndAFailedPageKeepsTheListForARetry() = runBlocking {
        val viewModel = search()
        // Twenty hits fill a page of 20, so more pages are expected.
        answers["searchArticles"] = ApiResult.Success(articles(1..20))
        viewModel.sendEvent(ArticleSearchEvent.KeywordChanged("金"))
        viewModel.sendEvent(ArticleSearchEvent.Search)
        assertTrue(viewModel.uiState.value.articleHasMore)

        answers["searchArticles"] = ApiResult.Error(code = 500, message = "服务繁忙")
        viewModel.sendEvent(ArticleSearchEvent.LoadMore)
        // A failed next page keeps the 20 shown articles and sets only the load-more error, not
        // the list error.
        assertEquals(ArticleSearchEffect.ShowToast("服务繁忙"), viewModel.nextEffect())
        assertEquals(20, viewModel.uiState.value.articles.size)
        assertEquals("服务繁忙", viewModel.uiState.value.articleLoadMoreError)
        assertNull(viewModel.uiState.value.articleError)

        answers["searchArticles"] = ApiResult.Success(articles(15..24))
        // The retry fetches page 2 again. Ids 15 to 20 are already listed and dropped, giving 1 to
        // 24. Ten hits are fewer than 20, so the second LoadMore makes no call and the page stays
        // at 2.
        viewModel.sendEvent(ArticleSearchEvent.LoadMore)
        viewModel.sendEvent(ArticleSearchEvent.LoadMore)
        assertEquals((1L..24L).toList(), viewModel.uiState.value.articles.map { it.id })
        assertEquals(2, viewModel.uiState.value.articlePage)
        assertEquals(listOf("[1, 20, 金]", "[2, 20, 金]", "[2, 20, 金]"), calls.filter { it.startsWith("searchArticles") }.map { it.removePrefix("searchArticles") })
    }

    @Test
    fun eachTabKeepsItsWordAndReturningToHotReloadsTheSearchedWord() {
        val viewModel = search()
        answers["searchArticles"] = ApiResult.Success(articles(1..3))
        viewModel.sendEvent(ArticleSearchEvent.KeywordChanged("金"))
        viewModel.sendEvent(ArticleSearchEvent.Search)
        viewModel.sendEvent(ArticleSearchEvent.KeywordChanged("银"))
        // The product tab has its own word, which is empty; the unsearched 银 stays with the hot
        // tab.
        viewModel.sendEvent(ArticleSearchEvent.SelectTab(ArticleSearchTab.PRODUCT))
        assertEquals("", viewModel.uiState.value.keyword)
        viewModel.sendEvent(ArticleSearchEvent.SelectTab(ArticleSearchTab.USER))
        viewModel.sendEvent(ArticleSearchEvent.SelectTab(ArticleSearchTab.PRODUCT))
        viewModel.sendEvent(ArticleSearchEvent.SelectTab(ArticleSearchTab.HOT))
        assertEquals("银", viewModel.uiState.value.keyword)
        // The product tab fetched its recommendations once and ran no search without a word.
        assertEquals(1, calls.count { it.startsWith("getProducts") })
        // Returning to the hot tab reloads with the searched 金, not the typed 银.
        assertEquals(listOf("[1, 20, 金]", "[1, 20, 金]"), calls.filter { it.startsWith("searchArticles") }.map { it.removePrefix("searchArticles") })
    }

    @Test
    fun blankWordsFailuresAndSignedOutFollowsEndInAMessage() = runBlocking {
        val viewModel = search(ArticleSearchTab.USER)
        viewModel.sendEvent(ArticleSearchEvent.KeywordChanged("   "))
        viewModel.sendEvent(ArticleSearchEvent.Search)
        assertEquals(ArticleSearchEffect.ShowToast("请输入搜索内容"), viewModel.nextEffect())
        // A blank word is refused before any user search.
        assertTrue(calls.none { it.startsWith("searchUsers") })

        answers["searchUsers"] = ApiResult.Error(code = 500, message = "服务繁忙")
        viewModel.sendEvent(ArticleSearchEvent.KeywordChanged("李"))
        viewModel.sendEvent(ArticleSearchEvent.Search)
        assertEquals("服务繁忙", viewModel.uiState.value.userError)

        answers["searchUsers"] = ApiResult.Success(UserSearchPage(listOf(UserSearchResult(2, "李四")), total = 1))
        viewModel.sendEvent(ArticleSearchEvent.Search)
        viewModel.sendEvent(ArticleSearchEvent.ToggleFollow(2))
        // The follow is marked on the listed user once toggle succeeds.
        assertTrue(viewModel.uiState.value.users.single().followed)

        // Signing out clears the results of the old account, and a follow then asks for a login.
        session.value = null
        assertTrue(viewModel.uiState.value.users.isEmpty())
        viewModel.sendEvent(ArticleSearchEvent.ToggleFollow(2))
        assertEquals(ArticleSearchEffect.ShowToast("请先登录"), viewModel.nextEffect())
        // Only the signed-in follow reached toggle.
        assertEquals(1, calls.count { it.startsWith("toggle") })
    }

    /**
     * Articles by user 2, each titled 金 plus its id.
     */
    private fun articles(ids: IntRange) = ids.map { Article(it.toLong(), "金$it", "", "李四", "", 0, false, false, 2) }

    private fun search(tab: ArticleSearchTab = ArticleSearchTab.HOT): ArticleSearchViewModel {
        // Every getProducts call returns the same empty page; other product calls return Unit.
        val products = fake(ProductRepository::class.java) { name ->
            if (name == "getProducts") ApiResult.Success(PageResult(emptyList<Any>(), 1, 8, false)) else Unit
        }
        return ArticleSearchViewModel(
            articleRepository = fake(ArticleRepository::class.java) { name -> answers[name] ?: ApiResult.Success(Unit) },
            searchProducts = SearchProductsUseCase(products),
            homeRepository = fake(HomeRepository::class.java) { ApiResult.Success(emptyList<Any>()) },
            productRepository = products,
            searchHistoryStore = ProductSearchHistoryStore(storage()),
            userRepository = fake(UserRepository::class.java) { ApiResult.Error(code = 404, message = "用户不存在") },
            authRepository = fake(AuthRepository::class.java) { name -> if (name == "observeSession") session else Unit },
            initialTab = tab,
            dispatchers = dispatchers,
        )
    }

    /**
     * Other KeyValueStorage methods go to the fake; the three string methods read and write
     * `stored`.
     */
    private fun storage(): KeyValueStorage = fake(KeyValueStorage::class.java) { Unit }.let { recorder ->
        object : KeyValueStorage by recorder {
            override fun putString(key: String, value: String) { stored[key] = value }
            override fun getString(key: String) = stored[key]
            override fun remove(key: String) { stored.remove(key) }
        }
    }

    /**
     * Two seconds without an effect fails the test with a timeout.
     */
    private suspend fun ArticleSearchViewModel.nextEffect() = withTimeout(2_000) { effect.first() }
}
