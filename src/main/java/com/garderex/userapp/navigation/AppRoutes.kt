/*
 * Builds the route strings for the app's screens. Fixed screens are string constants. Builder
 * functions add path segments and query parameters, either to those constants or to inline
 * prefixes. Free text goes through the private routeEncoded helper, so characters such as '/', '&'
 * or '?' inside a value cannot split a path segment or a query parameter. Live-room attribution, a
 * room id plus a session id, is passed through validatedLiveSourceOrNull before it is written.
 * encodeLiveSources and decodeLiveSources turn lists of such sources into a comma-separated
 * "room:session" string and back. A few helpers build external deep links rather than in-app
 * routes.
 */
package com.garderex.userapp.navigation

import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.WalletRecordTab
import com.garderex.userapp.domain.model.sanitizedCheckoutLiveSources
import com.garderex.userapp.domain.model.validatedLiveSourceOrNull
import com.garderex.userapp.feature.share.ProductShareData

/**
 * 全局路由常量表。
 * - 所有业务页面路由统一在此声明。
 */
object AppRoutes {
    // WebView center routes. Banner links add fromBanner=true.
    fun webCenter(title: String, url: String): String =
        "$WEB_CENTER?title=${title.routeEncoded()}&url=${url.routeEncoded()}"

    /**
     * This appends fromBanner after the query that webCenter already built, so it is always the
     * last parameter. Because the url was route-encoded, a url like "a?b=1&c=2" arrives as
     * "a%3Fb%3D1%26c%3D2" and cannot collide with the fromBanner parameter.
     */
    fun bannerWeb(title: String, url: String): String =
        "${webCenter(title, url)}&fromBanner=true"

    fun contentArticle(id: Long): String = "content_article/$id"

    fun afterSaleList(mallType: Int = 0): String = "$AFTER_SALE_LIST?mallType=$mallType"
    fun afterSaleApply(orderNo: String): String = "after_sale_apply/${orderNo.routeEncoded()}"
    fun itemAfterSaleApply(orderId: Long): String = "item_after_sale_apply/$orderId"
    fun itemAfterSaleDetail(afterSaleId: Long): String = "item_after_sale_detail/$afterSaleId"
    fun refundAfterSaleDetail(orderNo: String): String = "refund_after_sale_detail/${orderNo.routeEncoded()}"
    fun logistics(orderNo: String): String = "logistics/${orderNo.routeEncoded()}"
    fun productReviews(productId: Long): String = "product_reviews/$productId"
    /**
     * The rating is clamped to 0..5, so 7 becomes 5 and -1 becomes 0. Name, image and sku are
     * always present in the query, even when they are empty strings.
     */
    fun publishReview(orderNo: String, productId: Long, name: String, image: String, sku: String, rating: Int = 0): String =
        "publish_review/${orderNo.routeEncoded()}/$productId" +
            "?name=${name.routeEncoded()}&image=${image.routeEncoded()}&sku=${sku.routeEncoded()}&rating=${rating.coerceIn(0, 5)}"

    /**
     * Only positive session ids and non-blank share codes are added. liveRoom(12) gives
     * "live_room/12" with no '?', and liveRoom(12, 0, "a b") gives "live_room/12?shareCode=a%20b".
     */
    fun liveRoom(roomId: Long, expectedSessionId: Long = 0L, shareCode: String = ""): String {
        val query = buildList {
            if (expectedSessionId > 0L) add("expectedSessionId=$expectedSessionId")
            if (shareCode.isNotBlank()) add("shareCode=${shareCode.routeEncoded()}")
        }.takeIf { it.isNotEmpty() }?.joinToString(prefix = "?", separator = "&") ?: ""
        return "live_room/$roomId$query"
    }
    fun merchantStore(merchantId: Long): String = "merchant_store/$merchantId"
    /**
     * liveRoomId and liveSessionId are always written. When validatedLiveSourceOrNull returns
     * null, both fall back to 0, so the destination never sees only one of the pair.
     */
    fun productDetail(productId: Long, liveRoomId: Long = 0L, action: String = "view", liveSessionId: Long = 0L): String {
        val source = validatedLiveSourceOrNull(liveRoomId, liveSessionId)
        return "product_detail/$productId?liveRoomId=${source?.roomId ?: 0L}" +
            "&action=${action.routeEncoded()}&liveSessionId=${source?.sessionId ?: 0L}"
    }
    fun flashSaleDetail(productId: Long): String = "flash_sale_detail/$productId"
    /**
     * An empty msOrderId still produces "msOrderId=" with an empty value rather than leaving the
     * parameter out.
     */
    fun flashSaleConfirm(preOrderNo: String, msOrderId: String = ""): String =
        "$FLASH_SALE_CONFIRM?preOrderNo=${preOrderNo.routeEncoded()}&msOrderId=${msOrderId.routeEncoded()}"

    /**
     * The room and session are written as a pair, following the same rule as productDetail: a null
     * validation result writes 0 for both.
     */
    fun submitOrder(preOrderNo: String = "", liveRoomId: Long = 0L, liveSessionId: Long = 0L): String {
        val source = validatedLiveSourceOrNull(liveRoomId, liveSessionId)
        return "$SUBMIT_ORDER?preOrderNo=${preOrderNo.routeEncoded()}" +
            "&liveRoomId=${source?.roomId ?: 0L}&liveSessionId=${source?.sessionId ?: 0L}"
    }

    fun goldBarPayOrder(orderNo: String = ""): String = "$GOLD_BAR_PAY_ORDER?orderNo=${orderNo.routeEncoded()}"
    fun goldBarPaymentSuccess(orderNo: String): String = "$GOLD_BAR_PAYMENT_SUCCESS?orderNo=${orderNo.routeEncoded()}"
    /**
     * success is written as a path segment, "true" or "false". Live attribution goes in the query,
     * using the paired zero fallback.
     */
    fun paymentResult(orderNo: String, success: Boolean, liveRoomId: Long = 0L, liveSessionId: Long = 0L): String {
        val source = validatedLiveSourceOrNull(liveRoomId, liveSessionId)
        return "$PAYMENT_RESULT/${orderNo.routeEncoded()}/$success" +
            "?liveRoomId=${source?.roomId ?: 0L}&liveSessionId=${source?.sessionId ?: 0L}"
    }
    /**
     * The list is passed through sanitizedCheckoutLiveSources before being joined. Each source
     * becomes "roomId:sessionId", and sources are separated by commas, the reverse of
     * decodeLiveSources.
     */
    fun encodeLiveSources(sources: List<CheckoutLiveSource>): String = sources.sanitizedCheckoutLiveSources()
        .joinToString(",") { "${it.roomId}:${it.sessionId}" }
    /**
     * Null or empty input splits to a single empty piece, which is dropped, so the result is an
     * empty list. For example, "3:9,x,4:0,1:2:3" keeps only (3,9). "x" has no colon, "4:0" has a
     * non-positive session, and with limit 2 the piece "1:2:3" leaves "2:3", which is not a
     * number.
     */
    fun decodeLiveSources(value: String?): List<CheckoutLiveSource> = (value.orEmpty().split(','))
        .mapNotNull { pair ->
            val parts = pair.split(':', limit = 2)
            if (parts.size != 2) null else {
                val roomId = parts[0].toLongOrNull()?.takeIf { it > 0L } ?: return@mapNotNull null
                val sessionId = parts[1].toLongOrNull()?.takeIf { it > 0L } ?: return@mapNotNull null
                CheckoutLiveSource(roomId, sessionId)
            }
        }
        .sanitizedCheckoutLiveSources()
    fun goldBarOrderDetail(orderNo: String): String = "$GOLD_BAR_ORDER_DETAIL/${orderNo.routeEncoded()}"

    /**
     * The flag is written as "1" or "0", not as true or false. The price stays text and is
     * route-encoded as its own path segment.
     */
    fun voucher(lockOrderNo: String, metalType: Int, priceYuan: String, expireAtMs: Long, fromMaterialTopUp: Boolean): String =
        "$VOUCHER/${lockOrderNo.routeEncoded()}/$metalType/${priceYuan.routeEncoded()}/$expireAtMs/${if (fromMaterialTopUp) "1" else "0"}"
    fun customFactoryDetail(productId: Long): String = "custom_factory_detail/$productId"

    fun customFactoryOrder(orderId: Long): String = "custom_factory/order/$orderId"

    fun customFactoryOrderByNo(orderNo: String): String =
        "custom_factory/order_no/${orderNo.routeEncoded()}"

    fun customFactoryConfirm(orderId: Long): String =
        "custom_factory/confirm/$orderId"

    fun groupBuyDetail(activityId: Long): String =
        "group_buy/detail/$activityId"

    /**
     * quantity is raised to at least 1, so groupBuyDeposit(a, p, 0, v) carries quantity 1 in the
     * path.
     */
    fun groupBuyDeposit(activityId: Long, pinkOrderId: String, quantity: Int, attrValueId: String): String =
        "group_buy/deposit/$activityId/${pinkOrderId.routeEncoded()}/${quantity.coerceAtLeast(1)}" +
            "?attrValueId=${attrValueId.routeEncoded()}"

    fun groupBuyOrder(orderId: String): String =
        "group_buy/order/${orderId.routeEncoded()}"

    fun groupBuyPayment(orderNo: String): String =
        "group_buy/payment/${orderNo.routeEncoded()}"

    /**
     * This overload turns the id into decimal text and reuses the String version, so both produce
     * the same "group_buy/payment/…" shape.
     */
    fun groupBuyPayment(pinkId: Long): String = groupBuyPayment(pinkId.toString())

    fun articleDetail(articleId: Long): String = "article_detail/$articleId"

    /**
     * A null accountId is written as 0.
     */
    fun cardEditor(accountId: Long? = null): String = CARD_EDITOR + "?accountId=${accountId ?: 0L}"

    fun addressList(selectMode: Boolean = false): String = "$ADDRESS_LIST?selectMode=$selectMode"

    fun video(articleId: Long, videoType: String = "list"): String = "video/$articleId?videoType=${videoType.routeEncoded()}"

    /**
     * The tab is written as the lowercase enum name. parseWalletRecordTab compares names ignoring
     * case, so the value round-trips to the same entry.
     */
    fun walletRecords(initialTab: WalletRecordTab = WalletRecordTab.TRANSACTION): String =
        "$WALLET_RECORDS?tab=${initialTab.name.lowercase()}"

    /**
     * A null, unknown or empty value matches no entry and falls back to TRANSACTION.
     */
    fun parseWalletRecordTab(value: String?): WalletRecordTab =
        WalletRecordTab.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
            ?: WalletRecordTab.TRANSACTION

    /**
     * A null or blank tab returns the bare route with no query string.
     */
    fun articleSearch(initialTab: String? = null): String {
        return if (!initialTab.isNullOrBlank()) {
            "$ARTICLE_SEARCH?tab=${initialTab.routeEncoded()}"
        } else {
            ARTICLE_SEARCH
        }
    }

    // ── Core tabs ────────────────────────────────────────────────────────────
    const val MAIN = "main"
    const val PROFILE = "profile"

    // ── Home & Product ───────────────────────────────────────────────────────
    const val PRODUCT_LIST = "product_list"
    const val PURCHASING = "purchasing"
    const val RANKING = "ranking"

    // ── Orders ───────────────────────────────────────────────────────────────
    const val SUBMIT_ORDER = "submit_order"
    const val LOCK_PRICE = "lock_price"
    const val PAYMENT_RESULT = "payment_result"
    const val TRANSFER_GOLD = "transfer_gold"
    const val CART = "cart"

    // ── Content ──────────────────────────────────────────────────────────────
    const val ARTICLE_CREATE = "article_create"
    const val ARTICLE_DRAFT = "article_draft"

    // ── Profile ──────────────────────────────────────────────────────────────
    const val ADDRESS_LIST = "address_list"
    const val RECOMMENDER = "recommender"
    const val JOIN_US = "join_us"
    const val MEMBERSHIP = "membership"
    const val MEMBERSHIP_RENEW = "membership_renew"

    // ── Card ─────────────────────────────────────────────────────────────────
    const val CARD_EDITOR = "card_editor"
    const val CARD_MANAGE = "card_manage"

    // ── Group ────────────────────────────────────────────────────────────────
    const val MY_GROUPS = "my_groups"
    const val CREATE_GROUP = "create_group"

    // ── Paying ───────────────────────────────────────────────────────────────
    const val RECHARGE = "recharge"
    const val WITHDRAW = "withdraw"
    const val WALLET_RECORDS = "wallet_records"

    // ── Video / Live ─────────────────────────────────────────────────────────
    const val LIVE_LIST = "live_list"

    // ── Gold & metal / debug ─────────────────────────────────────────────────
    const val GOLD_BOARD = "gold_board"
    const val AUTO_SELL = "auto_sell"
    const val AUTO_TRADE = "auto_trade"
    const val METAL_EXCHANGE = "metal_exchange"
    const val SELL_METAL = "sell_metal"
    const val BRAND = "brand"
    const val INTERNAL_DEBUG = "internal_debug"
    const val DECIMAL_PRECISION_TEST = "decimal_precision_test"

    // ── Messages & vault ─────────────────────────────────────────────────────
    const val MESSAGE_SYSTEM = "message_system"
    const val MESSAGE_COMMENT = "message_comment"
    const val MESSAGE_LIKE = "message_like"
    const val MESSAGE_FOLLOW = "message_follow"
    const val MESSAGE_AUDIT = "message_audit"
    const val MESSAGE_CUSTOMER = "message_customer"
    const val MESSAGE_GOLD_ALERT = "message_gold_alert"
    const val MESSAGE_LOGISTICS = "message_logistics"
    const val VAULT = "vault"

    // ── Instant gold ─────────────────────────────────────────────────────────
    const val INSTANT_GOLD_ORDERS = "instant_gold_orders"

    // ── Profile list pages ───────────────────────────────────────────────────
    const val COUPON = "coupon"
    // 券码券详情页。
    const val VOUCHER = "voucher"
    // 库存记录页。
    const val STOCK_RECORDS = "stock_records"
    const val ORDER = "order"
    const val FLASH_SALE = "flash_sale"
    // 秒杀下单确认页，带 msOrderId Query 参数。
    const val FLASH_SALE_CONFIRM = "flash_sale_confirm"
    // 贝金商城入口与二级页面。
    const val BEI_MALL = "bei_mall"
    const val BEI_MALL_DEDUCTION_RECORDS = "bei_mall_deduction_records"
    const val BEI_MALL_TASKS = "bei_mall_tasks"
    const val BEI_MALL_ORDER = "bei_mall_order"
    // 金条商城与兑换页面。
    const val GOLD_BAR_LIST = "gold_bar_list"
    const val METAL_EXCHANGE_LIST = "metal_exchange_list"
    const val GOLD_BAR_PAY_ORDER = "gold_bar_pay_order"
    const val GOLD_BAR_PAYMENT_SUCCESS = "gold_bar_payment_success"
    const val GOLD_BAR_ORDER_DETAIL = "gold_bar_order_detail"
    const val BLOCKED_USERS = "blocked_users"
    const val CUSTOMER_SERVICE = "customer_service"
    const val IDENTITY_VERIFICATION = "identity_verification"
    const val TALENT_APPLY = "talent_apply"
    const val SETTINGS = "settings"
    // 设置页下钻页（账户安全 / 关于 / 法律政策）。
    const val CHANGE_PASSWORD = "change_password"
    const val ABOUT = "about"
    const val PRIVACY_POLICY = "privacy_policy"


    // ── O2O / merchant ──────────────────────────────────────────────────────
    // 商户入驻页。
    const val MERCHANT_SETTLE = "merchant_settle"

    const val PRODUCT_SHARE = "product_share"
    /**
     * The share data is first turned into a string by encode() and then route-encoded, so only the
     * characters routeEncoded handles are escaped inside payload.
     */
    fun productShare(data: ProductShareData): String =
        "$PRODUCT_SHARE?payload=${data.encode().routeEncoded()}"

    /**
     * Reservations and pickup orders share the METAL_EXCHANGE_LIST route and differ only by the
     * tab value.
     */
    fun pickupRecords(reservations: Boolean): String =
        "$METAL_EXCHANGE_LIST?tab=${if (reservations) "reservations" else "orders"}"

    /**
     * Live parameters are added only for the mall tab and only when both ids are positive.
     * cart(true, 5, 6) gives "cart?tab=goldbar", and cart(false, 5, 0) gives "cart?tab=mall".
     */
    fun cart(goldBar: Boolean = false, liveRoomId: Long = 0L, liveSessionId: Long = 0L): String =
        "$CART?tab=${if (goldBar) "goldbar" else "mall"}" +
            if (!goldBar && liveRoomId > 0L && liveSessionId > 0L) {
                "&liveRoomId=$liveRoomId&liveSessionId=$liveSessionId"
            } else {
                ""
            }

    /**
     * This always targets the mall tab. The same positive-pair rule from cart decides whether live
     * ids are added.
     */
    fun liveCart(liveRoomId: Long = 0L, liveSessionId: Long = 0L): String =
        cart(goldBar = false, liveRoomId = liveRoomId, liveSessionId = liveSessionId)

    // ── Fans / private chat ────────────────────────────────────────────────
    fun userFansList(tab: Int = 0): String = "user_fans_list/$tab"

    fun userPersonal(userId: Long): String = "user_personal/$userId"

    /**
     * isSelf appears in the route only when it is true.
     */
    fun liveActivity(userId: Long, isSelf: Boolean = false): String = "live_activity/$userId" + if (isSelf) "?isSelf=true" else ""
    fun videoEdit(articleId: Long = 0L): String = "video_edit/$articleId"

    /**
     * A null, zero or negative id all map to the "/0" segment, so the route always has an id
     * segment.
     */
    fun articleCreate(articleId: Long? = null): String {
        return if (articleId != null && articleId > 0) {
            "$ARTICLE_CREATE/$articleId"
        } else {
            "$ARTICLE_CREATE/0"
        }
    }

    /**
     * Nickname and avatar are always in the query, as empty values when they are not supplied.
     */
    fun privateChat(userId: Long, nickname: String = "", avatarUrl: String = ""): String =
        "private_chat/$userId?nickname=${nickname.routeEncoded()}&avatar=${avatarUrl.routeEncoded()}"
    fun customerChat(teamCode: String, name: String = "客服"): String =
        "customer_chat/${teamCode.routeEncoded()}?name=${name.routeEncoded()}"
    fun groupChat(groupId: String, name: String = "群聊", avatarUrl: String = ""): String =
        "group_chat/${groupId.routeEncoded()}?name=${name.routeEncoded()}&avatar=${avatarUrl.routeEncoded()}"
    fun fansGroups(userId: Long): String = "fans_groups/$userId"
    fun groupSettings(groupId: String): String = "group_settings/${groupId.routeEncoded()}"
    fun shareGroupLink(groupId: String): String = "$SHARE_GROUP_LINK/${groupId.routeEncoded()}"
    fun joinGroup(groupId: String): String = "$JOIN_GROUP/${groupId.routeEncoded()}"
    /**
     * This builds an external deep link rather than an in-app route. A negative expiry is clamped
     * to 0.
     */
    fun groupInviteDeepLink(groupId: String, expiresAtMs: Long): String = "shuibei://join-group/${groupId.routeEncoded()}?expiresAt=${expiresAtMs.coerceAtLeast(0L)}"
    /**
     * The applicant id defaults to 0, and the applicant name is route-encoded into the query.
     */
    fun groupApproval(groupId: String, applicantUserId: Long = 0L, applicantName: String = ""): String =
        "$GROUP_APPROVAL/${groupId.routeEncoded()}?userId=$applicantUserId&name=${applicantName.routeEncoded()}"

    // ── Detail pages & deep links ───────────────────────────────────────────
    fun goldBarDetail(productId: Long): String = "gold_bar_detail/$productId"

    fun beiMallDetail(productId: Long): String = "bei_mall_detail/$productId"

    fun beiMallDeepLink(): String = "shuibei://bei-mall"

    /**
     * Negative user ids are clamped to 0 before being written into the deep link.
     */
    fun userPersonalDeepLink(userId: Long): String = "shuibei://user/${userId.coerceAtLeast(0L)}"

    // Escapes characters that would break route path segments or query parameters.
    private fun String.routeEncoded(): String = buildString {
        this@routeEncoded.forEach { char ->
            when (char) {
                '%' -> append("%25")
                '/' -> append("%2F")
                ' ' -> append("%20")
                '&' -> append("%26")
                '=' -> append("%3D")
                '?' -> append("%3F")
                '#' -> append("%23")
                else -> append(char)
            }
        }
    }


    // ── Tools & diagnostics ──────────────────────────────────────────────────
    const val ABACUS = "abacus"
    const val ICON_CATALOG = "icon_catalog"
    const val UI_ADAPTATION_TEST = "ui_adaptation_test"
    const val PERFORMANCE_DIAGNOSTICS = "performance_diagnostics"
    const val CAPABILITY_TEST = "capability_test"

    // ── Sub-level routes ────────────────────────────────────────────────────
    const val STORE_GOLD_REPORT = "store_gold_report"
    const val STORE_GOLD = "store_gold"
    const val STORE_GOLD_ORDER = "store_gold_order"
    /**
     * The slash makes this a nested route under "order", unlike the flat constants.
     */
    const val ORDER_FLASH = "order/flash"  // 保存金闪购订单列表
    const val AFTER_SALE_LIST = "after_sale_list"
    const val ARTICLE_SEARCH = "article_search"
    const val SHARE_GROUP_LINK = "share_group_link"
    const val JOIN_GROUP = "join_group"
    const val GROUP_APPROVAL = "group_approval"
    const val GROUP_BUY = "group_buy"
    /**
     * This shares the "group_buy/" prefix with the detail, deposit, order and payment builders
     * above, so it is a sibling path under group_buy.
     */
    const val GROUP_BUY_ORDERS = "group_buy/orders"
    const val CUSTOM_FACTORY = "custom_factory"
    const val CUSTOM_FACTORY_ORDERS = "custom_factory_orders"
    /**
     * webCenter and bannerWeb build on this base route by adding the title and url query
     * parameters.
     */
    const val WEB_CENTER = "web_center"
}
