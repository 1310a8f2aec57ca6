/*
 * Defines the app's navigation destinations as a closed set of singleton objects, each holding a
 * route pattern in which braced names mark the arguments that destination reads. Destinations that
 * take arguments also offer createRoute, which turns typed values into a concrete route string
 * matching the pattern; some build the string inline, others hand the work to AppRoutes. Callers
 * navigate with the createRoute output, while route is the pattern the destination is registered
 * under, so the two must keep the same segment order and query names. Free text goes through
 * Uri.encode so that separators inside a value cannot split the route.
 */
package com.garderex.userapp.ui.navigation

import android.net.Uri
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.WalletRecordTab
import com.garderex.userapp.feature.article.ArticleSearchTab
import com.garderex.userapp.navigation.AppRoutes

/**
 * Because the class is sealed, every destination is listed here, so a when over Screen can be
 * exhaustive; for any destination with braced arguments, route holds the pattern, not a string
 * that can be navigated to directly.
 */
sealed class Screen(val route: String) {
    // Main
    data object Main : Screen("main")

    // Login
    data object Login : Screen("login")

    data object Profile : Screen("profile")
    data object UserPersonal : Screen("user_personal/{userId}") {
        /**
         * The id fills the single path segment, so userId 42 gives user_personal/42.
         */
        fun createRoute(userId: Long) = "user_personal/$userId"
    }
    data object Purchasing : Screen("purchasing")
    data object PerformanceDiagnostics : Screen("performance_diagnostics")

    // Recommender
    data object Recommender : Screen("recommender")
    data object IconCatalog : Screen("icon_catalog")
    data object InternalDebug : Screen("internal_debug")

    // Auto Sell
    data object AutoSell : Screen("auto_sell")

    // About
    data object About : Screen("about")
    /**
     * There is no createRoute here, so callers assemble the title, url and fromBanner query
     * themselves; a url placed here unencoded would bring its own ? and & into this route's query.
     */
    data object WebCenter : Screen("web_center?title={title}&url={url}&fromBanner={fromBanner}")

    // Article Draft List
    data object ArticleDraft : Screen("article_draft")

    // Article Search
    data object ArticleSearch : Screen("article_search?tab={tab}") {
        /**
         * Defaults to the HOT tab, and AppRoutes receives the enum's routeValue rather than the
         * enum itself.
         */
        fun createRoute(initialTab: ArticleSearchTab = ArticleSearchTab.HOT): String {
            return AppRoutes.articleSearch(initialTab.routeValue)
        }
    }

    // Blocked Users
    data object BlockedUsers : Screen("blocked_users")

    // Abacus
    data object Abacus : Screen("abacus")

    // Brand
    data object Brand : Screen("brand")

    // Vault
    data object Vault : Screen("vault")

    // Sell Metal
    data object SellMetal : Screen("sell_metal")

    // Payment Result
    data object PaymentResult : Screen("payment_result/{orderNo}/{success}?failMsg={failMsg}&liveRoomId={liveRoomId}&liveSessionId={liveSessionId}&liveSources={liveSources}") {
        /**
         * The failMsg and liveSources pieces are appended after the AppRoutes result and start
         * with &, so they join as further query parameters. liveSources is first turned into one
         * string by AppRoutes.encodeLiveSources and then encoded, which keeps any separators in
         * that string inside the one argument. The defaults are an empty message, zero live ids
         * and an empty list.
         */
        fun createRoute(
            orderNo: String,
            success: Boolean,
            failMsg: String = "",
            liveRoomId: Long = 0L,
            liveSessionId: Long = 0L,
            liveSources: List<CheckoutLiveSource> = emptyList()
        ) = AppRoutes.paymentResult(orderNo, success, liveRoomId, liveSessionId) +
            "&failMsg=${android.net.Uri.encode(failMsg)}" +
            "&liveSources=${android.net.Uri.encode(AppRoutes.encodeLiveSources(liveSources))}"
    }

    // Product Detail
    data object ProductDetail : Screen("product_detail/{productId}?liveRoomId={liveRoomId}&action={action}&liveSessionId={liveSessionId}") {
        /**
         * With the defaults, createRoute(10) asks for action view with both live ids set to 0.
         */
        fun createRoute(
            productId: Long,
            liveRoomId: Long = 0L,
            action: String = "view",
            liveSessionId: Long = 0L
        ) = AppRoutes.productDetail(productId, liveRoomId, action, liveSessionId)
    }

    // Order
    data object Order : Screen("order")

    // Order Flash
    data object OrderFlash : Screen("order/flash")

    // Cart
    data object Cart : Screen("cart?tab={tab}&liveRoomId={liveRoomId}&liveSessionId={liveSessionId}") {
        /**
         * Takes a goldBar flag rather than the tab value named in the pattern, and leaves the
         * mapping from flag to tab to AppRoutes.cart.
         */
        fun createRoute(
            goldBar: Boolean = false,
            liveRoomId: Long = 0L,
            liveSessionId: Long = 0L
        ) = AppRoutes.cart(goldBar, liveRoomId, liveSessionId)
    }

    // Submit Order
    data object SubmitOrder : Screen("submit_order?preOrderNo={preOrderNo}&liveRoomId={liveRoomId}&liveSessionId={liveSessionId}") {
        /**
         * An empty preOrderNo and zero live ids are passed through as the defaults.
         */
        fun createRoute(
            preOrderNo: String = "",
            liveRoomId: Long = 0L,
            liveSessionId: Long = 0L
        ) = AppRoutes.submitOrder(preOrderNo, liveRoomId, liveSessionId)
    }
    // Card Manage
    data object CardManage : Screen("card_manage")

    // Card Editor
    data object CardEditor : Screen("card_editor?accountId={accountId}") {
        /**
         * A null accountId is written as 0, so createRoute() and createRoute(0) both give
         * card_editor?accountId=0.
         */
        fun createRoute(accountId: Long? = null) = "card_editor?accountId=${accountId ?: 0L}"
    }

    // Recharge
    data object Recharge : Screen("recharge")

    // Settings
    data object Settings : Screen("settings")
    data object ChangePassword : Screen("change_password")

    // Identity Verification
    data object IdentityVerification : Screen("identity_verification")

    // Privacy Policy
    data object PrivacyPolicy : Screen("privacy_policy")

    // Customer Service
    data object CustomerService : Screen("customer_service")

    // Customer Chat
    data object CustomerChat : Screen("customer_chat/{teamCode}?name={name}") {
        fun createRoute(teamCode: String, name: String) = AppRoutes.customerChat(teamCode, name)
    }

    // Private Chat
    data object PrivateChat : Screen("private_chat/{userId}?nickname={nickname}&avatar={avatar}") {
        /**
         * Nickname and avatar default to empty strings and are handed to AppRoutes.privateChat
         * together with the numeric user id.
         */
        fun createRoute(userId: Long, nickname: String = "", avatar: String = "") = AppRoutes.privateChat(userId, nickname, avatar)
    }

    // Group Chat
    data object GroupChat : Screen("group_chat/{groupId}?name={name}&avatar={avatar}") {
        fun createRoute(groupId: String, name: String, avatar: String = "") = AppRoutes.groupChat(groupId, name, avatar)
    }
    // Group Settings
    data object GroupSettings : Screen("group_settings/{groupId}") {
        /**
         * Uri.encode turns characters such as / into escapes, so a/b becomes a%2Fb and the id
         * stays a single path segment.
         */
        fun createRoute(groupId: String) = "group_settings/${android.net.Uri.encode(groupId)}"
    }
    // My Groups
    data object MyGroups : Screen("my_groups")
    // Create Group
    data object CreateGroup : Screen("create_group")
    data object JoinGroup : Screen("join_group/{groupId}") {
        fun createRoute(groupId: String) = AppRoutes.joinGroup(groupId)
    }
    data object ShareGroupLink : Screen("share_group_link/{groupId}") {
        fun createRoute(groupId: String) = AppRoutes.shareGroupLink(groupId)
    }
    data object GroupApproval : Screen("group_approval/{groupId}?userId={userId}&name={name}") {
        /**
         * Example: groupId g1, userId 9 and name Ann Lee give
         * group_approval/g1?userId=9&name=Ann%20Lee, while the defaults send userId=0 and an empty
         * name.
         */
        fun createRoute(groupId: String, userId: Long = 0L, name: String = "") =
            "group_approval/${Uri.encode(groupId)}?userId=$userId&name=${Uri.encode(name)}"
    }
    data object FansGroups : Screen("fans_groups/{userId}") {
        fun createRoute(userId: Long) = AppRoutes.fansGroups(userId)
    }

    // ===== CustomFactory =====
    data object CustomFactory : Screen("custom_factory")
    data object CustomFactoryDetail : Screen("custom_factory_detail/{productId}") {
        fun createRoute(productId: Long) = "custom_factory_detail/$productId"
    }
    data object CustomFactoryOrder : Screen("custom_factory/order/{orderId}") {
        /**
         * Shares the custom_factory prefix with the list route, but the extra order segment and id
         * keep the two patterns distinct.
         */
        fun createRoute(orderId: Long) = "custom_factory/order/$orderId"
    }
    data object CustomFactoryConfirm : Screen("custom_factory/confirm/{orderId}") {
        fun createRoute(orderId: Long) = "custom_factory/confirm/$orderId"
    }

    data object CustomFactoryOrders : Screen("custom_factory_orders")
    data object BeiMall : Screen("bei_mall")
    data object BeiMallDetail : Screen("bei_mall_detail/{productId}") {
        fun createRoute(productId: Long) = "bei_mall_detail/$productId"
    }
    data object BeiMallOrder : Screen("bei_mall_order")
    data object BeiMallDeductionRecords : Screen("bei_mall_deduction_records")
    data object BeiMallTasks : Screen("bei_mall_tasks")

    data object ItemAfterSaleApply : Screen("item_after_sale_apply/{orderId}") {
        fun createRoute(orderId: Long) = "item_after_sale_apply/$orderId"
    }
    data object ItemAfterSaleDetail : Screen("item_after_sale_detail/{afterSaleId}") {
        fun createRoute(afterSaleId: Long) = "item_after_sale_detail/$afterSaleId"
    }

    // ===== Merchant Settle =====
    data object MerchantSettle : Screen("merchant_settle")
    data object MerchantStore : Screen("merchant_store/{merchantId}") {
        fun createRoute(merchantId: Long) = "merchant_store/$merchantId"
    }

    // ===== Auto Trade =====
    data object AutoTrade : Screen("auto_trade")

    // ===== Live Activity =====
    data object LiveActivity : Screen("live_activity/{userId}?isSelf={isSelf}") {
        /**
         * isSelf is appended only when true, so createRoute(7) gives live_activity/7 and
         * createRoute(7, true) gives live_activity/7?isSelf=true; the false case leaves isSelf out
         * of the query entirely.
         */
        fun createRoute(userId: Long, isSelf: Boolean = false) =
            "live_activity/$userId${if (isSelf) "?isSelf=true" else ""}"
    }

    // ===== Live =====
    data object LiveList : Screen("live_list")
    data object LiveRoom : Screen("live_room/{roomId}?expectedSessionId={expectedSessionId}&shareCode={shareCode}") {
        fun createRoute(roomId: Long, expectedSessionId: Long = 0L, shareCode: String = ""): String {
            // Only non-empty parameters are appended to the query
            val params = buildList {
                // Any session id not above 0 is dropped, so both 0 and negative ids count as
                // absent.
                expectedSessionId.takeIf { it > 0L }?.let { add("expectedSessionId=$it") }
                // A blank share code is dropped, and a kept one is encoded, so ab c becomes
                // ab%20c.
                shareCode.takeIf { it.isNotBlank() }?.let { add("shareCode=${Uri.encode(it)}") }
            }
            // With no parameters, takeIf yields null and no ? is written; otherwise the prefix
            // supplies the single ? before the first pair.
            val query = params.takeIf { it.isNotEmpty() }?.joinToString(separator = "&", prefix = "?")
            // Example: roomId 5 with expectedSessionId 0 and shareCode ab c gives
            // live_room/5?shareCode=ab%20c, and roomId 5 with 12 and ab gives
            // live_room/5?expectedSessionId=12&shareCode=ab.
            return "live_room/$roomId${query ?: ""}"
        }
    }

    // ===== User Fans List =====
    data object UserFansList : Screen("user_fans_list/{tab}") {
        /**
         * The tab index travels as a path segment, so it is always present; the default 0 gives
         * user_fans_list/0.
         */
        fun createRoute(tab: Int = 0) = "user_fans_list/$tab"
    }

    // ===== Session Expired =====
    data object SessionExpired : Screen("session_expired")

    // ===== Flash Sale =====
    data object FlashSale : Screen("flash_sale")
    data object FlashSaleConfirm : Screen("flash_sale_confirm?preOrderNo={preOrderNo}&msOrderId={msOrderId}") {
        /**
         * An empty msOrderId still produces the key, as in
         * flash_sale_confirm?preOrderNo=P1&msOrderId= with nothing after the equals sign.
         */
        fun createRoute(preOrderNo: String, msOrderId: String = "") =
            "flash_sale_confirm?preOrderNo=$preOrderNo&msOrderId=$msOrderId"
    }

    // ===== Gold Bar =====
    data object GoldBarList : Screen("gold_bar_list")
    data object GoldBarDetail : Screen("gold_bar_detail/{productId}") {
        fun createRoute(productId: Long) = "gold_bar_detail/$productId"
    }
    data object GoldBarPayOrder : Screen("gold_bar_pay_order?orderNo={orderNo}&topUpMetal={topUpMetal}&topUpUser={topUpUser}&topUpSource={topUpSource}&topUpEntry={topUpEntry}") {
        /**
         * Only orderNo is set; the topUp arguments named in the pattern are left out of the query.
         */
        fun createRoute(orderNo: String = "") = "gold_bar_pay_order?orderNo=${android.net.Uri.encode(orderNo)}"
    }
    data object GoldBarOrderDetail : Screen("gold_bar_order_detail/{orderNo}") {
        fun createRoute(orderNo: String) = "gold_bar_order_detail/$orderNo"
    }
    data object GoldBarPaymentSuccess : Screen("gold_bar_payment_success?orderNo={orderNo}&payAmount={payAmount}&orderTime={orderTime}&payType={payType}&deliveryType={deliveryType}&transferCode={transferCode}&deductionCount={deductionCount}&deductionAmount={deductionAmount}&actualPayAmount={actualPayAmount}") {
        /**
         * The string fields orderNo, orderTime, payType and transferCode are encoded, while the
         * amount, count and delivery type values go in through their string form. The query names
         * deductionCount and deductionAmount carry integralDeductionCount and
         * integralDeductionAmount from the result.
         */
        fun createRoute(result: com.garderex.userapp.feature.goldbar.GoldBarPaymentSuccess): String {
            return "gold_bar_payment_success" +
                "?orderNo=${android.net.Uri.encode(result.orderNo)}" +
                "&payAmount=${result.payAmount}" +
                "&orderTime=${android.net.Uri.encode(result.orderTime)}" +
                "&payType=${android.net.Uri.encode(result.payType)}" +
                "&deliveryType=${result.deliveryType}" +
                "&transferCode=${android.net.Uri.encode(result.transferCode)}" +
                "&deductionCount=${result.integralDeductionCount}" +
                "&deductionAmount=${result.integralDeductionAmount}" +
                "&actualPayAmount=${result.actualPayAmount}"
        }
    }

    // ===== Message =====
    data object MessageSystem : Screen("message_system")
    data object MessageComment : Screen("message_comment")
    data object MessageLike : Screen("message_like")
    data object MessageFollow : Screen("message_follow")
    data object MessageGoldAlert : Screen("message_gold_alert")
    data object MessageAudit : Screen("message_audit")
    data object MessageCustomer : Screen("message_customer")
    data object MessageLogistics : Screen("message_logistics")
    data object AfterSaleList : Screen("after_sale_list?mallType={mallType}") {
        /**
         * mallType defaults to 0 and is written as a plain query value.
         */
        fun createRoute(mallType: Int = 0) = "after_sale_list?mallType=$mallType"
    }
    data object FlashSaleDetail : Screen("flash_sale_detail/{productId}") {
        fun createRoute(productId: Long) = "flash_sale_detail/$productId"
    }

    // ===== After Sale / Logistics =====
    data object AfterSaleApply : Screen("after_sale_apply/{orderNo}") {
        /**
         * The order number is inserted into the path as given.
         */
        fun createRoute(orderNo: String) = "after_sale_apply/$orderNo"
    }
    data object RefundAfterSaleDetail : Screen("refund_after_sale_detail/{orderNo}") {
        /**
         * The order number is encoded, so characters such as / cannot add an extra path segment.
         */
        fun createRoute(orderNo: String) = "refund_after_sale_detail/${Uri.encode(orderNo)}"
    }
    data object Logistics : Screen("logistics/{orderNo}") {
        fun createRoute(orderNo: String) = "logistics/${Uri.encode(orderNo)}"
    }
    data object AddressList : Screen("address_list?selectMode={selectMode}") {
        /**
         * selectMode is written as true or false, with false as the default.
         */
        fun createRoute(selectMode: Boolean = false) = "address_list?selectMode=$selectMode"
    }

    // ===== Products / Reviews =====
    data object ProductList : Screen("product_list")
    data object ProductReviews : Screen("product_reviews/{productId}") {
        fun createRoute(productId: Long) = "product_reviews/$productId"
    }
    data object PublishReview : Screen("publish_review/{orderNo}/{productId}?name={name}&image={image}&sku={sku}&rating={rating}") {
        /**
         * The order number and the text fields are encoded, and rating is clamped to 0..5, so 7 is
         * sent as 5 and -1 as 0.
         */
        fun createRoute(
            orderNo: String,
            productId: Long,
            name: String,
            image: String,
            sku: String,
            rating: Int = 0
        ) = "publish_review/${Uri.encode(orderNo)}/$productId" +
            "?name=${Uri.encode(name)}" +
            "&image=${Uri.encode(image)}" +
            "&sku=${Uri.encode(sku)}" +
            "&rating=${rating.coerceIn(0, 5)}"
    }

    // ===== Group Buy =====
    data object GroupBuy : Screen("group_buy")
    data object GroupBuyDetail : Screen("group_buy/detail/{activityId}") {
        fun createRoute(activityId: Long) = "group_buy/detail/$activityId"
    }
    data object GroupBuyDeposit : Screen("group_buy/deposit/{activityId}/{pinkOrderId}/{quantity}?attrValueId={attrValueId}") {
        /**
         * quantity is raised to at least 1, so 0 or -3 is sent as 1, and pinkOrderId and
         * attrValueId are encoded.
         */
        fun createRoute(activityId: Long, pinkOrderId: String, quantity: Int, attrValueId: String) =
            "group_buy/deposit/$activityId/${Uri.encode(pinkOrderId)}/${quantity.coerceAtLeast(1)}" +
                "?attrValueId=${Uri.encode(attrValueId)}"
    }
    data object GroupBuyOrders : Screen("group_buy/orders")
    data object GroupBuyOrderDetail : Screen("group_buy/order/{orderId}") {
        /**
         * The order id here is a string, so it is encoded before it fills the path segment.
         */
        fun createRoute(orderId: String) = "group_buy/order/${Uri.encode(orderId)}"
    }
    data object GroupBuyPayment : Screen("group_buy/payment/{orderNo}") {
        fun createRoute(orderNo: String) = AppRoutes.groupBuyPayment(orderNo)
    }

    // ===== Articles / Video =====
    data object ArticleCreate : Screen("article_create/{articleId}") {
        /**
         * The default id 0 gives article_create/0.
         */
        fun createRoute(articleId: Long = 0L) = "article_create/$articleId"
    }
    data object ArticleDetail : Screen("article_detail/{articleId}") {
        fun createRoute(articleId: Long) = "article_detail/$articleId"
    }
    data object Video : Screen("video/{articleId}?videoType={videoType}") {
        /**
         * videoType defaults to list and is appended unencoded, so createRoute(3) gives
         * video/3?videoType=list.
         */
        fun createRoute(articleId: Long, videoType: String = "list") = "video/$articleId?videoType=$videoType"
    }
    data object VideoEdit : Screen("video_edit/{articleId}") {
        /**
         * The default id 0 gives video_edit/0.
         */
        fun createRoute(articleId: Long = 0L) = "video_edit/$articleId"
    }

    // ===== Metal / Gold =====
    data object GoldBoard : Screen("gold_board")
    data object LockPrice : Screen("lock_price")
    data object MetalExchange : Screen("metal_exchange")
    data object StockRecords : Screen("stock_records")
    data object StoreGold : Screen("store_gold")
    data object StoreGoldOrder : Screen("store_gold_order")
    data object StoreGoldReport : Screen("store_gold_report")
    data object TransferGold : Screen("transfer_gold")
    /**
     * All five arguments are path segments, so every one is written even when it holds its
     * default.
     */
    data object Voucher : Screen("voucher/{lockOrderNo}/{metalType}/{price}/{expireAtMs}/{fromTopUp}") {
        fun createRoute(
            lockOrderNo: String,
            metalType: Int = 1,
            priceYuan: String = "0",
            expireAtMs: Long = 0L,
            fromMaterialTopUp: Boolean = false
        ): String {
            // A blank price is replaced by 0 before encoding, so a priceYuan of a single space
            // yields a 0 segment.
            val price = Uri.encode(priceYuan.ifBlank { "0" })
            // The top-up flag is written as 1 or 0; for example, lockOrderNo L1 with every other
            // default gives voucher/L1/1/0/0/0.
            return "voucher/${Uri.encode(lockOrderNo)}/$metalType/$price/$expireAtMs/${if (fromMaterialTopUp) 1 else 0}"
        }
    }

    // ===== Wallet =====
    data object Withdraw : Screen("withdraw")
    data object Coupon : Screen("coupon")
    data object WalletRecords : Screen("wallet_records?tab={tab}") {
        /**
         * Defaults to the TRANSACTION tab and passes the enum itself to AppRoutes.walletRecords.
         */
        fun createRoute(initialTab: WalletRecordTab = WalletRecordTab.TRANSACTION) = AppRoutes.walletRecords(initialTab)
    }

    // ===== Membership =====
    data object Membership : Screen("membership")
    data object MembershipRenew : Screen("membership_renew")

    // ===== Other =====
    data object Ranking : Screen("ranking")
    data object TalentApply : Screen("talent_apply")
    data object JoinUs : Screen("join_us")

    // ===== Test =====
    data object CapabilityTest : Screen("capability_test")
    data object DecimalPrecisionTest : Screen("decimal_precision_test")
    data object UiAdaptationTest : Screen("ui_adaptation_test")
}
