/*
 * Lists the secondary destinations a user can navigate to as one sealed type, so a `when` over it
 * can be exhaustive. Screens without arguments are singleton objects, and screens with arguments
 * are data classes compared by value.
 */
package com.garderex.userapp.navigation

import com.garderex.userapp.domain.model.WalletRecordTab
import com.garderex.userapp.feature.share.ProductShareData
import kotlinx.serialization.Serializable

sealed interface SecondaryRoute {
    data object Abacus : SecondaryRoute
    data object AutoTrade : SecondaryRoute
    data object AutoSell : SecondaryRoute

    data object ChangePassword : SecondaryRoute
    data object Brand : SecondaryRoute
    data object About : SecondaryRoute
    /**
     * Every argument defaults to zero, so `Cart()` equals `Cart(0, 0L, 0L)`.
     */
    data class Cart(
        val initialTab: Int = 0,
        val liveRoomId: Long = 0L,
        val liveSessionId: Long = 0L,
    ) : SecondaryRoute

    data class AddressList(val selectMode: Boolean) : SecondaryRoute
    data class ArticleSearch(val initialTab: String? = null) : SecondaryRoute
    data object ArticleDraft : SecondaryRoute
    data class ArticleDetail(val articleId: Long) : SecondaryRoute
    data class ArticleCreate(val articleId: Long) : SecondaryRoute
    data object BlockedUsers : SecondaryRoute
    data class AfterSaleList(val mallType: Int) : SecondaryRoute
    data class AfterSaleApply(val orderNo: String) : SecondaryRoute
    data object BeiMall : SecondaryRoute
    data class BeiMallDetail(val productId: Long) : SecondaryRoute
    data object BeiMallOrder : SecondaryRoute
    data object BeiMallDeductionRecords : SecondaryRoute
    data object BeiMallTasks : SecondaryRoute
    data object CardManage : SecondaryRoute
    data object CapabilityTest : SecondaryRoute
    /**
     * A null `accountId` is a separate, valid value from any id.
     */
    data class CardEditor(val accountId: Long?) : SecondaryRoute

    /**
     * 饰品商城
     */
    @Serializable
    data object JewelryList : SecondaryRoute

    /**
     * 金条商城
     */
    @Serializable
    data object GoldBarList : SecondaryRoute

    /**
     * 首饰详情
     */
    @Serializable
    data class JewelryDetail(val productId: Long) : SecondaryRoute

    /**
     * 金条详情
     */
    @Serializable
    data class GoldBarDetail(val productId: Long) : SecondaryRoute

    /**
     * 秒杀商品详情
     */
    @Serializable
    data class FlashSaleDetail(val productId: Long) : SecondaryRoute

    /**
     * 秒杀订单确认
     */
    @Serializable
    data class FlashSaleConfirm(
        val preOrderNo: String,
        val msOrderId: String?,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute

    /**
     * 用户的群组列表
     */
    @Serializable
    data class FansGroups(val userId: Long) : SecondaryRoute

    /**
     * 创建群组
     */
    @Serializable
    data object CreateGroup : SecondaryRoute

    /**
     * 内容文章详情
     */
    @Serializable
    data class ContentArticle(val id: Long) : SecondaryRoute

    /**
     * 自提记录
     */
    @Serializable
    data class CustomerPickupRecords(val reservations: Boolean) : SecondaryRoute

    /**
     * 客服列表
     */
    @Serializable
    data object CustomerService : SecondaryRoute

    /**
     * 客服聊天
     */
    @Serializable
    data class CustomerChat(val teamCode: String, val name: String) : SecondaryRoute

    /**
     * 自选工厂列表
     */
    @Serializable
    data object CustomFactory : SecondaryRoute

    /**
     * 自选工厂详情
     */
    @Serializable
    data class CustomFactoryDetail(val productId: Long) : SecondaryRoute

    /**
     * 自选工厂订单
     */
    @Serializable
    data class CustomFactoryOrder(val orderId: Long) : SecondaryRoute

    /**
     * 按订单号打开自选工厂订单
     */
    @Serializable
    data class CustomFactoryOrderByNo(val orderNo: String) : SecondaryRoute

    /**
     * 自选工厂订单确认
     */
    @Serializable
    data class CustomFactoryConfirm(
        val orderId: Long,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute

    /**
     * 优惠券
     */
    @Serializable
    data object Coupon : SecondaryRoute

    /**
     * 小数点精度测试页（仅测试用）
     */
    @Serializable
    data object DecimalPrecisionTest : SecondaryRoute

    data object IconCatalog : SecondaryRoute
    data object IdentityVerification : SecondaryRoute
    data object GoldBoard : SecondaryRoute
    data class GoldBarOrderDetail(val orderNo: String) : SecondaryRoute
    data class GroupChat(val groupId: String, val name: String, val avatarUrl: String?) : SecondaryRoute
    data class GroupSettings(val groupId: String) : SecondaryRoute
    data class GroupApproval(val groupId: String, val applicantUserId: Long, val applicantName: String) : SecondaryRoute
    data object GroupBuy : SecondaryRoute
    /**
     * selectedAddressId defaults to null, so callers that have no chosen address can leave it out.
     */
    data class GroupBuyDetail(
        val activityId: Long,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute
    data class GroupBuyDeposit(
        val activityId: Long,
        val pinkOrderId: String,
        val quantity: Int,
        val attrValueId: String,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute
    data object GroupBuyOrders : SecondaryRoute
    data class GroupBuyOrderDetail(
        val orderId: String,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute
    data class GroupBuyPayment(
        val orderNo: String,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute

    // ── 金价模块 ──
    data object LockPrice : SecondaryRoute
    /**
     * Like the other data objects, this is a single argument-free instance whose generated
     * toString is just its name.
     */
    data object MetalExchange : SecondaryRoute

    // ── 商家模块 ──
    data class MerchantStore(val merchantId: Long) : SecondaryRoute
    // 直播间:shareCode 携带分享码
    data class LiveRoom(
        val roomId: Long,
        val expectedSessionId: Long = 0L,
        val shareCode: String = ""
    ) : SecondaryRoute
    // 直播动态时间流（传入 userId，isSelf=true 表示看自己的）
    data class LiveActivity(val userId: Long, val isSelf: Boolean = false) : SecondaryRoute

    // ── 消息模块 ──
    data object MessageLike : SecondaryRoute
    /**
     * Each message category has its own argument-free object, not one route with a category
     * parameter.
     */
    data object MessageAudit : SecondaryRoute
    data object MessageLogistics : SecondaryRoute
    data object MessageFollow : SecondaryRoute
    data object MessageComment : SecondaryRoute
    data object MessageSystem : SecondaryRoute
    data object MessageCustomer : SecondaryRoute
    data object MessageGoldAlert : SecondaryRoute

    // ── 个人中心模块 ──
    data object Membership : SecondaryRoute
    data object MembershipRenew : SecondaryRoute
    data object MerchantSettle : SecondaryRoute

    // ── 通用 ──
    data class Logistics(val orderNo: String) : SecondaryRoute
    /**
     * Unlike Logistics, this takes no order number.
     */
    data object InstantGoldOrders : SecondaryRoute

    // ── 战队邀请 ──
    data class JoinGroup(val groupId: String) : SecondaryRoute

    // ── 加入我们 ──
    data object JoinUs : SecondaryRoute

    // ── 单项售后 ──
    data class ItemAfterSaleApply(val orderId: Long) : SecondaryRoute
    /**
     * Applying takes the order's id, while viewing takes an after-sale record's id.
     */
    data class ItemAfterSaleDetail(val afterSaleId: Long) : SecondaryRoute

    // ── 内部调试页 ──
    data object InternalDebug : SecondaryRoute

    data object PerformanceDiagnostics : SecondaryRoute
    data object ProductList : SecondaryRoute
    data object Ranking : SecondaryRoute
    data object Recommender : SecondaryRoute
    data class ProductReviews(val productId: Long) : SecondaryRoute
    /**
     * Only rating has a default, so callers must pass the other five fields, and an omitted rating
     * arrives as 0.
     */
    data class PublishReview(
        val orderNo: String,
        val productId: Long,
        val name: String,
        val image: String,
        val sku: String,
        val rating: Int = 0,
    ) : SecondaryRoute

    data object SellMetal : SecondaryRoute
    data object Settings : SecondaryRoute
    data class ShareGroupLink(val groupId: String) : SecondaryRoute
    data object StockRecords : SecondaryRoute
    data object StoreGold : SecondaryRoute
    /**
     * Both flags default to false, so Order() equals Order(false, false).
     */
    data class Order(val openFlashSale: Boolean = false, val openFactory: Boolean = false) : SecondaryRoute
    data object Profile : SecondaryRoute
    data class RefundAfterSaleDetail(val orderNo: String) : SecondaryRoute
    data object Purchasing : SecondaryRoute
    data object Recharge : SecondaryRoute
    data object PrivacyPolicy : SecondaryRoute
    data object MyGroups : SecondaryRoute
    /**
     * avatarUrl accepts null but has no default, so every caller must pass it explicitly.
     */
    data class PrivateChat(
        val userId: Long,
        val nickname: String,
        val avatarUrl: String?,
    ) : SecondaryRoute

    /**
     * Equality of this route depends on ProductShareData's own equals.
     */
    data class ProductShare(
        val data: ProductShareData,
    ) : SecondaryRoute

    data object StoreGoldOrder : SecondaryRoute

    data object StoreGoldReport : SecondaryRoute

    data object TalentApply : SecondaryRoute

    data object Withdraw : SecondaryRoute

    data object TransferGold : SecondaryRoute

    data class UserPersonal(val userId: Long) : SecondaryRoute

    /** [tab] 粉丝列表初始标签。 */
    data class UserFansList(val tab: Int) : SecondaryRoute

    data object UiAdaptationTest : SecondaryRoute

    /**
     * fromBanner is false unless a caller sets it.
     */
    data class WebCenter(
        val title: String,
        val url: String,
        val fromBanner: Boolean = false,
    ) : SecondaryRoute

    data class VideoEdit(val articleId: Long) : SecondaryRoute

    data class Video(
        val articleId: Long,
        val videoType: String,
    ) : SecondaryRoute

    /**
     * WalletRecords() with no argument opens on the TRANSACTION tab.
     */
    data class WalletRecords(
        val initialTab: WalletRecordTab = WalletRecordTab.TRANSACTION,
    ) : SecondaryRoute

    data object Vault : SecondaryRoute

    /**
     * 路由工具函数
     */
    companion object {
        // Maps a route (path plus optional query string) to its destination; null when the route is not recognized.
        fun parse(route: String): SecondaryRoute? {
            val path = route.substringBefore('?')
            val query = route.substringAfter('?', "")
            val params = query.split('&').mapNotNull {
                val parts = it.split('=', limit = 2)
                if (parts.size == 2) parts[0] to decodeRoute(parts[1]) else null
            }.toMap()
            return when {
                path == "product_share" -> ProductShareData.decode(params["payload"])?.let(::ProductShare)
                path == "order" -> Order()
                path == "order/flash" -> Order(openFlashSale = true)
                path == "after_sale_list" -> AfterSaleList(params["mallType"]?.toIntOrNull() ?: 0)
                path == "identity_verification" -> IdentityVerification
                path == "custom_factory" -> CustomFactory
                path == "cart" -> {
                    val isGoldBar = params["tab"] == "goldbar"
                    val liveRoomId = params["liveRoomId"]?.toLongOrNull()?.takeIf { it > 0 } ?: 0L
                    val liveSessionId = params["liveSessionId"]?.toLongOrNull()?.takeIf { it > 0 } ?: 0L
                    // Live ids are only passed on when both are set and the gold-bar tab is not requested.
                    Cart(
                        initialTab = if (isGoldBar) 1 else 0,
                        liveRoomId = if (!isGoldBar && liveRoomId > 0 && liveSessionId > 0) liveRoomId else 0L,
                        liveSessionId = if (!isGoldBar && liveRoomId > 0 && liveSessionId > 0) liveSessionId else 0L,
                    )
                }
                path == "coupon" -> Coupon
                path == "vault" -> Vault
                path == "recharge" -> Recharge
                path == "withdraw" -> Withdraw
                path == "wallet_records" -> WalletRecords(AppRoutes.parseWalletRecordTab(params["tab"]))
                path == "stock_records" -> StockRecords
                path == "ranking" -> Ranking
                path == AppRoutes.BEI_MALL -> BeiMall
                path == "bei_mall_tasks" -> BeiMallTasks
                path == "bei_mall_order" -> BeiMallOrder
                path == "bei_mall_deduction_records" -> BeiMallDeductionRecords
                path == "customer_service" -> CustomerService
                path == "my_groups" -> MyGroups
                path == "create_group" -> CreateGroup
                path == "message_like" -> MessageLike
                path == "message_follow" -> MessageFollow
                path == "message_comment" -> MessageComment
                path == "message_customer" -> MessageCustomer
                path == "message_audit" -> MessageAudit
                path == "message_logistics" -> MessageLogistics
                path == "message_gold_alert" -> MessageGoldAlert
                path == "message_system" -> MessageSystem
                path == "article_draft" -> ArticleDraft
                path == "article_search" -> ArticleSearch(params["tab"])
                path == "store_gold" -> StoreGold
                path == "store_gold_order" -> StoreGoldOrder
                path == "instant_gold_orders" -> InstantGoldOrders
                path == "store_gold_report" -> StoreGoldReport
                path == "sell_metal" -> SellMetal
                path == "metal_exchange" -> MetalExchange
                path == "metal_exchange_list" -> CustomerPickupRecords(params["tab"] == "reservations")
                path == "transfer_gold" -> TransferGold
                path == "membership" -> Membership
                path == "membership_renew" -> MembershipRenew
                path == "profile" -> Profile
                path == "address_list" -> AddressList(params["selectMode"]?.toBooleanStrictOrNull() ?: false)
                path == "settings" -> Settings
                path == "blocked_users" -> BlockedUsers
                path == "change_password" -> ChangePassword
                path == "privacy_policy" -> PrivacyPolicy
                path == "about" -> About
                path == "internal_debug" -> InternalDebug
                path == "capability_test" -> CapabilityTest
                path == "icon_catalog" -> IconCatalog
                path == "ui_adaptation_test" -> UiAdaptationTest
                path == "decimal_precision_test" -> DecimalPrecisionTest
                path == "performance_diagnostics" -> PerformanceDiagnostics
                path == "card_manage" -> CardManage
                path == "card_editor" -> CardEditor(params["accountId"]?.toLongOrNull()?.takeIf { it > 0L })
                path == "join_us" -> JoinUs
                path == "recommender" -> Recommender
                path == "merchant_settle" -> MerchantSettle
                path == "purchasing" -> Purchasing
                path == "web_center" -> WebCenter(
                    title = params["title"] ?: "",
                    url = params["url"] ?: "",
                    fromBanner = params["fromBanner"] == "true",
                )
                path.startsWith("content_article/") -> path.substringAfter("content_article/")
                    .toLongOrNull()
                    ?.takeIf { it > 0L }
                    ?.let(::ContentArticle)
                path == "gold_board" -> GoldBoard
                path == "gold_bar_list" -> GoldBarList
                path == "lock_price" -> LockPrice
                path == "auto_trade" -> AutoTrade
                path == "abacus" -> Abacus
                path == "auto_sell" -> AutoSell
                path == "group_buy" -> GroupBuy
                path == "group_buy/orders" -> GroupBuyOrders
                path == "custom_factory_orders" -> Order(openFactory = true)
                path == "flash_sale_confirm" -> {
                    val preOrderNo = params["preOrderNo"] ?: return null
                    FlashSaleConfirm(preOrderNo = preOrderNo, msOrderId = params["msOrderId"]?.takeIf { it.isNotBlank() })
                }
                path == "product_list" -> ProductList
                path == "brand" -> Brand
                path == "talent_apply" -> TalentApply
                path.startsWith("after_sale_apply/") -> AfterSaleApply(decodeRoute(path.removePrefix("after_sale_apply/")))
                path.startsWith("item_after_sale_apply/") -> path.removePrefix("item_after_sale_apply/").toLongOrNull()?.let(::ItemAfterSaleApply)
                path.startsWith("item_after_sale_detail/") -> path.removePrefix("item_after_sale_detail/").toLongOrNull()?.let(::ItemAfterSaleDetail)
                path.startsWith("refund_after_sale_detail/") -> decodeRoute(path.removePrefix("refund_after_sale_detail/")).takeIf { it.isNotBlank() }?.let(::RefundAfterSaleDetail)
                path.startsWith("logistics/") -> Logistics(decodeRoute(path.removePrefix("logistics/")))
                path.startsWith("product_reviews/") -> path.removePrefix("product_reviews/").toLongOrNull()?.let(::ProductReviews)
                path.startsWith("publish_review/") -> {
                    val parts = path.removePrefix("publish_review/").split('/')
                    if (parts.size != 2) {
                        null
                    } else {
                        val orderNo = decodeRoute(parts[0])
                        val skuId = parts[1].toLongOrNull()
                        if (skuId == null) {
                            null
                        } else {
                            PublishReview(orderNo, skuId, params["name"] ?: "", params["image"] ?: "", params["sku"] ?: "", (params["rating"]?.toIntOrNull() ?: 0).coerceIn(0, 5))
                        }
                    }
                }
                path.startsWith("merchant_store/") -> path.removePrefix("merchant_store/").toLongOrNull()?.let(::MerchantStore)
                path.startsWith("bei_mall_detail/") -> path.removePrefix("bei_mall_detail/").toLongOrNull()?.takeIf { it > 0 }?.let(::BeiMallDetail)
                path.startsWith("gold_bar_detail/") -> path.removePrefix("gold_bar_detail/").toLongOrNull()?.takeIf { it > 0 }?.let(::GoldBarDetail)
                path.startsWith("gold_bar_order_detail/") -> decodeRoute(path.removePrefix("gold_bar_order_detail/")).takeIf { it.isNotBlank() }?.let(::GoldBarOrderDetail)
                path.startsWith("live_room/") -> {
                    val roomId = path.removePrefix("live_room/").toLongOrNull() ?: return null
                    LiveRoom(
                        roomId = roomId,
                        expectedSessionId = params["expectedSessionId"]?.toLongOrNull()?.takeIf { it > 0L } ?: 0L,
                        shareCode = params["shareCode"] ?: "",
                    )
                }
                path.startsWith("flash_sale_detail/") -> path.removePrefix("flash_sale_detail/").toLongOrNull()?.let(::FlashSaleDetail)
                path.startsWith("custom_factory_detail/") -> path.removePrefix("custom_factory_detail/").toLongOrNull()?.let(::CustomFactoryDetail)
                path.startsWith("custom_factory/order/") -> path.removePrefix("custom_factory/order/").toLongOrNull()?.let(::CustomFactoryOrder)
                path.startsWith("custom_factory/order_no/") -> decodeRoute(path.removePrefix("custom_factory/order_no/")).takeIf { it.isNotBlank() }?.let(::CustomFactoryOrderByNo)
                path.startsWith("custom_factory/confirm/") -> path.removePrefix("custom_factory/confirm/").toLongOrNull()?.let(::CustomFactoryConfirm)
                path.startsWith("group_buy/detail/") -> path.removePrefix("group_buy/detail/").toLongOrNull()?.let(::GroupBuyDetail)
                path.startsWith("group_buy/deposit/") -> {
                    val parts = path.removePrefix("group_buy/deposit/").split('/')
                    if (parts.size != 3) {
                        null
                    } else {
                        parts[0].toLongOrNull()?.let { activityId ->
                            GroupBuyDeposit(activityId, decodeRoute(parts[1]), (parts[2].toIntOrNull() ?: 1).coerceAtLeast(1), params["attrValueId"] ?: "")
                        }
                    }
                }
                path.startsWith("group_buy/order/") -> GroupBuyOrderDetail(decodeRoute(path.removePrefix("group_buy/order/")))
                path.startsWith("group_buy/payment/") -> decodeRoute(path.removePrefix("group_buy/payment/")).takeIf { it.isNotBlank() }?.let(::GroupBuyPayment)
                path.startsWith("article_detail/") -> path.removePrefix("article_detail/").toLongOrNull()?.let(::ArticleDetail)
                path.startsWith("video/") -> path.removePrefix("video/").toLongOrNull()?.let { Video(it, params["videoType"].orEmpty().ifBlank { "list" }) }
                path.startsWith("article_create/") -> ArticleCreate(path.removePrefix("article_create/").toLongOrNull() ?: 0L)
                path.startsWith("video_edit/") -> VideoEdit(path.removePrefix("video_edit/").toLongOrNull() ?: 0L)
                path.startsWith("user_fans_list/") -> UserFansList(path.removePrefix("user_fans_list/").toIntOrNull() ?: 0)
                path.startsWith("user_personal/") -> path.removePrefix("user_personal/").toLongOrNull()?.let(::UserPersonal)
                path.startsWith("live_activity/") -> path.removePrefix("live_activity/").toLongOrNull()?.let { LiveActivity(it, params["isSelf"] == "true") }
                path.startsWith("private_chat/") -> path.removePrefix("private_chat/").toLongOrNull()?.let { PrivateChat(it, params["nickname"].orEmpty(), params["avatar"]?.takeIf(String::isNotBlank)) }
                path.startsWith("customer_chat/") -> CustomerChat(decodeRoute(path.removePrefix("customer_chat/")), params["name"].orEmpty().ifBlank { "" })
                path.startsWith("group_chat/") -> GroupChat(decodeRoute(path.removePrefix("group_chat/")), params["name"].orEmpty().ifBlank { "" }, params["avatar"]?.takeIf(String::isNotBlank))
                path.startsWith("fans_groups/") -> path.removePrefix("fans_groups/").toLongOrNull()?.let(::FansGroups)
                path.startsWith("group_settings/") -> decodeRoute(path.removePrefix("group_settings/")).let(::GroupSettings)
                path.startsWith("share_group_link/") -> decodeRoute(path.removePrefix("share_group_link/")).let(::ShareGroupLink)
                path.startsWith("join_group/") -> decodeRoute(path.removePrefix("join_group/")).let(::JoinGroup)
                path.startsWith("group_approval/") -> GroupApproval(
                    groupId = decodeRoute(path.removePrefix("group_approval/")),
                    applicantUserId = params["userId"]?.toLongOrNull() ?: 0L,
                    applicantName = params["name"].orEmpty(),
                )
                else -> null
            }
        }

        /**
         * 解码URL中的特殊字符
         */
        private fun decodeRoute(value: String): String {
            // Each escape is replaced in turn, and "%25" goes last so a value is decoded only
            // once: "%2520" has no "%20" in it, so only the final step changes it, leaving "%20"
            // rather than a space. Only these seven escapes are handled, and matching is
            // case-sensitive, so "%2f" or "%3A" stay unchanged.
            return value
                .replace("%20", " ")
                .replace("%2F", "/")
                .replace("%26", "&")
                .replace("%3D", "=")
                .replace("%3F", "?")
                .replace("%23", "#")
                .replace("%25", "%")
        }
    }
}
