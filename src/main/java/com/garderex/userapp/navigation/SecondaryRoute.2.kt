package com.garderex.userapp.navigation

import com.garderex.userapp.feature.share.ProductShareData

sealed interface SecondaryRoute {
    data object BeiMall : SecondaryRoute {
        override fun toString(): String = ""
    }
    data object BeiMallDeductionRecords : SecondaryRoute
    data object ArticleDraft : SecondaryRoute
    data object About : SecondaryRoute
    data object AutoTrade : SecondaryRoute
    data object Abacus : SecondaryRoute
    data object AutoSell : SecondaryRoute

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
                path == "order/flash" -> Order(flash = true)
                path == "after_sale_list" -> AfterSaleList(params["mallType"]?.toIntOrNull() ?: 0)
                path == "identity_verification" -> IdentityVerification
                path == "custom_factory" -> CustomFactory
                path == "cart" -> {
                    val isGoldBar = params["tab"] == "goldbar"
                    val liveRoomId = params["liveRoomId"]?.toLongOrNull()?.takeIf { it > 0 } ?: 0L
                    val liveSessionId = params["liveSessionId"]?.toLongOrNull()?.takeIf { it > 0 } ?: 0L
                    // Live ids are only passed on when both are set and the gold-bar tab is not requested.
                    Cart(
                        goldBar = if (isGoldBar) 1 else 0,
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
                path == "" -> BeiMall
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
                path == "custom_factory_orders" -> Order(custom = true)
                path == "flash_sale_confirm" -> {
                    val productId = params[""] ?: return null
                    FlashSaleConfirm(productId = productId, skuId = params[""]?.takeIf { it.isNotBlank() })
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
                            PublishReview(orderNo, skuId, params["name"] ?: "", params["image"] ?: "", params[""] ?: "", (params["rating"]?.toIntOrNull() ?: 0).coerceIn(0, 5))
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
                    sessionNo = decodeRoute(path.removePrefix("group_approval/")),
                    applicantUserId = params["userId"]?.toLongOrNull() ?: 0L,
                    applicantName = params["name"].orEmpty(),
                )
                else -> null
            }
        }
    }
}
