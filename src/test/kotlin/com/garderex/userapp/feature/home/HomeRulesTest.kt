/*
 * Drives HomeViewModel through a fake home repository and a fixed-price gold repository, sending
 * events and then waiting on uiState or effect for the first value that matches. The sort, stock,
 * index and card-amount rules are checked as plain functions and state copies, with no view model.
 * The coroutine tests run under runTest on unconfined, and each builds its own repository, so
 * recorded requests never carry over between tests.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkAvailability
import com.garderex.userapp.domain.model.GoldBarCategory
import com.garderex.userapp.domain.model.GoldBarProduct
import com.garderex.userapp.domain.model.GoldBarProductDetail
import com.garderex.userapp.domain.model.GoldPrice
import com.garderex.userapp.domain.model.HomeBanner
import com.garderex.userapp.domain.model.HomeBrand
import com.garderex.userapp.domain.model.HomeCategory
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.domain.model.MerchantStoreInfo
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductAttrValue
import com.garderex.userapp.domain.model.goldBarCardDisplayAmount
import com.garderex.userapp.domain.repository.GoldPriceRepository
import com.garderex.userapp.domain.repository.HomeRepository
import com.garderex.userapp.feature.product.hasSufficientPurchaseStock
import com.garderex.userapp.feature.product.selectedPurchaseStock
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// The home page's rules: what a first load puts on screen, the gold-bar cart guard, the store's
// sort orders, the purchase stock a buy may draw on, the index the overview scrolls to and a gold
// bar card's amount.
@OptIn(ExperimentalCoroutinesApi::class)
class HomeRulesTest : RulesTest() {
    /**
     * Only id, price and sales vary; the name is "p" plus the id and the other fields are fixed
     * filler. The price goes in as text, so a non-number such as "--" can stand for an unpriced
     * product.
     */
    private fun product(id: Long, price: String, sales: Long = 0) =
        HomeProduct(id, "p$id", "", 1.0, sales, "0", "0", price)

    /**
     * Serves one banner and a single category, id 7, unless failCategories is set, in which case
     * the category call returns a 500 error with its message. Products are paged from the list it
     * was given.
     */
    private class FakeHomeRepository(val products: List<HomeProduct>, val failCategories: Boolean = false) : HomeRepository {
        // Holds each categoryId asked for, in call order, so a test can see which category the
        // first product load used.
        val productRequests = mutableListOf<Long>()
        override suspend fun getBanners() = ApiResult.Success(listOf(HomeBanner("http://x/b.png", "")))
        override suspend fun getCategoryRange(): ApiResult<List<HomeCategory>> =
            if (failCategories) ApiResult.Error(500, "分类加载失败") else ApiResult.Success(listOf(HomeCategory(7, "黄金", "", emptyList())))
        override suspend fun getHomeBrands() = ApiResult.Success(emptyList<HomeBrand>())
        override suspend fun getAllBrands() = ApiResult.Success(emptyList<HomeBrand>())
        override suspend fun getMerchantStoreInfo(merchantId: Long): ApiResult<MerchantStoreInfo> = ApiResult.Error(404, "无")
        override suspend fun getMerchantProducts(merchantId: Long, page: Int, limit: Int) = ApiResult.Success(emptyList<HomeProduct>())
        override suspend fun getProductsByCategory(categoryId: Long, page: Int, limit: Int): ApiResult<List<HomeProduct>> {
            productRequests += categoryId
            // Pages are 1-based: page 2 with limit 10 drops the first 10 and takes the next 10.
            // Past the end it yields an empty list rather than an error.
            return ApiResult.Success(products.drop((page - 1) * limit).take(limit))
        }
        override suspend fun getGoldBarCategories() = ApiResult.Success(emptyList<GoldBarCategory>())
        override suspend fun getGoldBarProducts(categoryId: Long) = ApiResult.Success(emptyList<GoldBarProduct>())
        override suspend fun getGoldBarProductDetail(id: Long): ApiResult<GoldBarProductDetail> = ApiResult.Error(404, "无")
    }

    /**
     * Every metal gets the same quote, 60000 and 59000 fen with timestamp 0. Each observePrice
     * call makes a new flow that never changes.
     */
    private object FakePrices : GoldPriceRepository {
        private fun price(metal: MetalType) = GoldPrice(metal, Money.ofFen(60000), Money.ofFen(59000), referencePrice = Money.ofFen(60000), serverTimestampMs = 0L)
        override fun observePrice(metal: MetalType): StateFlow<GoldPrice> = MutableStateFlow(price(metal))
        override suspend fun refresh(): ApiResult<Unit> = ApiResult.Success(Unit)
        override fun currentPrice(metal: MetalType) = price(metal)
    }

    // The view model gets its own connectivity flow: the app-wide one outlives the test's main
    // unconfined.
    private fun viewModel(repo: HomeRepository) =
        HomeViewModel(repo, FakePrices, networkAvailability = MutableStateFlow(NetworkAvailability.ONLINE))

    @Test
    fun firstLoadShowsBannersCategoriesAndTheFirstCategorysProducts() = runTest(unconfined) {
        val repo = FakeHomeRepository(List(3) { product(it + 1L, "100") })
        val vm = viewModel(repo)
        vm.sendEvent(HomeEvent.Load)
        // uiState can emit loading and partial states first; this first call suspends until
        // loading is over and products have arrived, so the asserts see the settled state.
        val state = vm.uiState.first { !it.isLoading && it.products.isNotEmpty() }
        assertEquals(1, state.banners.size)
        assertEquals(listOf(7L), state.categories.map { it.id })
        assertEquals(listOf(1L, 2L, 3L), state.products.map { it.id })
        // Category 7 is the only one the fake returns, so it is the one the first product load
        // asks for.
        assertEquals(7L, repo.productRequests.first())
        // Fewer than a page came back, so there is nothing more to load.
        assertFalse(state.hasMoreProducts)
    }

    @Test
    fun aFailedCategoryLoadIsReportedAndLeavesNoProducts() = runTest(unconfined) {
        // The fake holds a product, but the category call fails, so no product should reach the
        // state.
        val vm = viewModel(FakeHomeRepository(listOf(product(1, "1")), failCategories = true))
        vm.sendEvent(HomeEvent.Load)
        val state = vm.uiState.first { !it.isLoading }
        assertTrue(state.products.isEmpty())
        // The error text of the failed category call comes through unchanged as errorMessage.
        assertEquals("分类加载失败", state.errorMessage)
    }

    @Test
    fun aSoldOutGoldBarCannotBeAddedToTheCart() = runTest(unconfined) {
        val vm = viewModel(FakeHomeRepository(emptyList()))
        // stock = 0 is what makes this bar sold out; the other positional values are filler.
        val bar = GoldBarProduct(1, "金条", "", 0, 1, 10.0, 8.0, 0.0, stock = 0)
        assertTrue(vm.isGoldBarCartDisabled(bar))
        // Sending the add event anyway yields an error effect; effect.first() takes that single
        // emission.
        vm.sendEvent(HomeEvent.AddGoldBarToCart(bar))
        assertEquals(HomeEffect.ShowError("库存不足"), vm.effect.first())
    }

    @Test
    fun storeSortsByPriceWithUnpricedProductsLast() {
        // Prices 20, "--" and 10 with sales 5, 9 and 1: ascending gives 10, 20, then the unpriced
        // one.
        val state = MerchantStoreState(products = listOf(product(1, "20", sales = 5), product(2, "--", sales = 9), product(3, "10", sales = 1)))
        assertEquals(listOf(3L, 1L, 2L), state.copy(selectedSort = MerchantProductSort.PRICE_ASC).visibleProducts.map { it.id })
        // Descending gives 20, then 10, and the unpriced product still comes last.
        assertEquals(listOf(1L, 3L, 2L), state.copy(selectedSort = MerchantProductSort.PRICE_DESC).visibleProducts.map { it.id })
        // Sales order is highest first, 9, 5, 1, whatever the price.
        assertEquals(listOf(2L, 1L, 3L), state.copy(selectedSort = MerchantProductSort.SALES).visibleProducts.map { it.id })
    }

    @Test
    fun aSelectedSpecsStockDecidesWhetherAPurchaseFits() {
        // The product holds 5 in stock and its spec holds only 1.
        val p = Product(1, "项链", Money.ofFen(100), "", "", stock = 5)
        val spec = ProductAttrValue(2, weight = 1.0, price = 1.0, additionalAmount = 0.0, stock = 1, image = "", sales = 0)
        // With no spec the product's stock counts; with a spec, the spec's own stock replaces it.
        assertEquals(5, selectedPurchaseStock(p, null))
        assertEquals(1, selectedPurchaseStock(p, spec))
        // Buying exactly 5 with no spec fits, so the check is inclusive; buying 2 against the
        // spec's 1 does not.
        assertTrue(hasSufficientPurchaseStock(p, null, 5))
        assertFalse(hasSufficientPurchaseStock(p, spec, 2))
    }

    @Test
    fun theServiceCardIndexCountsTheSectionsAboveIt() {
        // With neither optional section, 4 items sit above the service card; the banner and the
        // gold-bar panel together add 3, which gives 7.
        assertEquals(4, homeServiceItemIndex(hasBanner = false, hasGoldBarPanel = false))
        assertEquals(7, homeServiceItemIndex(hasBanner = true, hasGoldBarPanel = true))
    }

    @Test
    fun aGoldBarCardsAmountIsTheExactProductWithAFractionalFenCutOff() {
        // 620.30 × 50 is 31015.00, though the doubles' product falls just under it.
        assertEquals(Money.ofFen(3_101_500), goldBarCardDisplayAmount(620.30, 50.0))
        // 12.345 × 1 gives 1234 fen: the half fen is cut off, not rounded up.
        assertEquals(Money.ofFen(1_234), goldBarCardDisplayAmount(12.345, 1.0))
    }
}
