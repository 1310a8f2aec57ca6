package com.garderex.userapp.shop

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.MallOrder
import com.garderex.stubserver.PreOrderItem
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.stubserver.createPreOrder
import com.garderex.stubserver.orderBook
import com.garderex.userapp.AppJobTest
import com.garderex.userapp.core.network.ApiResult
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// The main screen and shopping jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class ShoppingJobsTest : AppJobTest() {
    private fun tap(description: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription(description))[0].performClick()
    }

    private fun tapTag(tag: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasTestTag(tag))[0].performClick()
    }

    private fun type(tag: String, text: String) {
        val field = hasSetTextAction() and hasAnyAncestor(hasTestTag(tag))
        compose.waitUntil(15_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(field)[0].performTextInput(text)
    }

    /** Scrolls the lazy list that holds a node matching [matcher] (once loaded) until it shows. */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.waitUntil(15_000) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
    }

    /** A mall order of user 1 for one piece of [productId] in the server's [status], paid or not. */
    private fun order(productId: Long, status: Int, paid: Boolean) {
        val state = StubServer.state
        val pre = state.createPreOrder(state.user(1)!!, 0, listOf(PreOrderItem(productId, 1)))!!
        val lines = state.orderBook.preOrders.remove(pre)!!.lines
        state.orderBook.orders += MallOrder(
            id = state.nextId(), orderNo = "SO${state.nextId()}", userId = 1, mallType = 0, lines = lines,
            realName = "张三", phone = "13800000001", address = "广东省深圳市罗湖区东门北路 1 号",
            proTotal = lines.first().total, couponFee = BigDecimal.ZERO, freight = BigDecimal.ZERO,
            userCouponId = null, payChannel = "yue", createTime = "2026-12-01 10:00:00",
        ).apply { this.status = status; this.paid = paid }
    }

    @Test
    fun theHomeTabShowsProductsAndBrandsFromTheServer() = launch {
        scrollTo(hasText("入驻品牌"))
        scrollTo(hasText("足金古法项链"))
    }

    @Test
    fun aProductsPriceIsTheSameOnItsCardDetailSpecsCartAndOrder() = launch {
        // 足金古法项链: 10 g at ¥15.00/g labour and no surcharge, ¥150.00 a piece (the gold comes from the balance).
        scrollTo(hasText("工费：¥15.00/g"))
        click("足金古法项链")
        waitForText("加入购物车")
        waitForText("¥150.00")
        click("加入购物车")
        waitForText("工费 ¥15.00/g")
        waitForText("150.00", substring = false)
        click("确定")
        click("购物车")
        waitForText("足金古法项链")
        waitForText("¥150.00")
        compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        click("结算")
        waitForText("提交订单")
        waitForText("商品总价:")
        waitForText("¥ 150.00")
        // The breakdown's 工费 row is the line's labour, the text after its label.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("工费:", "¥ 150.00"), texts.dropWhile { it != "工费:" }.take(2))
    }

    @Test
    fun theShoppingTabListsTheCatalogue() = launch {
        click("商城")
        waitForText("综合推荐")
        waitForText("铂金饰品")
        waitForText("足金素圈手镯")
    }

    @Test
    fun theSideDrawerOpensFromTheHomeMenu() = launch {
        tap("菜单")
        waitForText("工具服务")
        waitForText("黄金计算器")
    }

    @Test
    fun thePublishButtonOpensThePublishMenu() = launch {
        tap("发布")
        waitForText("选择发布类型")
    }

    @Test
    fun theMineTabShowsTheUsersUnpaidOrders() = launch(before = { order(2, 0, paid = false) }) {
        click("我的")
        waitForText("待付款 1")
    }

    @Test
    fun theLiveListsShoppingChannelLandsOnTheShoppingTab() = launch {
        tapTag("main_home_channel_live")
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("main_home_channel_live")).fetchSemanticsNodes().isEmpty() }
        click("购物")
        waitForText("综合推荐")
    }

    @Test
    fun allBrandsListEveryBrandAndOneOpensItsStore() = launch {
        scrollTo(hasText("全部品牌 >"))
        click("全部品牌 >")
        // 银匠铺 is not among the home page's brands.
        waitForText("银匠铺")
        click("铂悦珠宝")
        waitForText("铂金简约戒指")
        waitForText("足金转运珠")
    }

    @Test
    fun aProductCardsMerchantOpensTheStoreWithItsProducts() = launch {
        scrollTo(hasContentDescription("进入水贝金坊"))
        tap("进入水贝金坊")
        waitForText("4.9分  已售60")
        waitForText("足金素圈手镯")
    }

    @Test
    fun aSearchShowsResultsAndIsKeptInTheHistory() = launch {
        click("请输入黄金名称")
        type("product_search_input", "手镯")
        tapTag("product_search_submit")
        waitForText("足金素圈手镯")
        // The search page opened again lists the word among its history.
        tap("返回")
        click("请输入黄金名称")
        waitForText("搜索历史")
        click("手镯")
        waitForText("足金素圈手镯")
    }

    @Test
    fun aProductsReviewsAreListed() = launch("shuibei://product/1") {
        click("商品评价 ›")
        waitForText("商品评价(2)")
        waitForText("做工精细，分量足")
        waitForText("商家回复：抱歉，已催促快递")
    }

    @Test
    fun buyNowOpensTheOrderConfirmationOfTheProduct() = launch("shuibei://product/4") {
        click("立即购买")
        click("确定")
        waitForText("提交订单")
        waitForText("足金转运珠")
    }

    @Test
    fun aProductShortOfGoldTopsUpItsMaterialAndComesBackWithTheNewBalance() = launch("shuibei://product/2", before = {
        account.payPasswords[1L] = "123456"
        StubServer.state.user(1)!!.nowMoney = "10000.00"
    }) {
        // 足金素圈手镯 needs 30 g; user 1 holds 20 g, so the top-up is the 10 g bar, paid from the balance.
        click("立即购买")
        click("余料不足 去买料")
        waitForText("10g × 1件")
        click("继续补料")
        waitForText("20.000g + 10.000g = 30.000g")
        payGoldBarCheckoutFromBalance()
        waitForText("已完成")
        // Back on the product page, its popup reads the new balance and buys.
        Espresso.pressBack()
        waitForText("账户余料：30g")
        click("确定")
        waitForText("提交订单")
    }

    // The seed's received order of 足金转运珠 (SO202612080001) awaits its review.
    @Test
    fun aReceivedOrderIsReviewedFromTheOrderCenter() = launch {
        click("我的")
        click("我的订单")
        click("去评价")
        type("review_content", "戴着很好看")
        click("提交评价")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("发表评价").fetchSemanticsNodes().isEmpty() }
        val reviews = runBlocking { app.sharedModule.productRepository().getProductReviews(4) } as ApiResult.Success
        assertTrue(reviews.data.items.any { it.content == "戴着很好看" })
        // Its one line reviewed, the order is done: 已完成 beside the 已完成 tab.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("已完成").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun aMallCartLineIsRaisedAndDeletedWithTheCountFollowing() = launch("shuibei://product/4") {
        addToCartAndTick("足金转运珠")
        waitForText("已选 1 件")
        click("＋")
        waitForText("已选 2 件")
        click("删除")
        waitForText("购物车还是空的")
        waitForText("已选 0 件")
    }

    @Test
    fun aGoldBarInTheGoldBarCartIsRaisedAndPreOrdered() = launch("shuibei://gold-bar/1") {
        // The bar is added once the detail is priced at the live quote.
        waitForText("¥6203.00")
        click("加入购物车")
        // The cart opens on its gold-bar tab.
        waitForText("锁价结算")
        waitForText("足金投资金条 10g")
        compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        click("＋")
        waitForText("已选 2 件")
        click("锁价结算")
        waitForText("确认订单")
        // The line shows its unit weight beside the quantity.
        waitForText("10g × 2")
    }
}
