/*
 * Builds the app's page ViewModels for the AndroidX ViewModelProvider, taking every repository,
 * use case, socket client and store from one SharedModule. The constructor also carries per-screen
 * route arguments such as order numbers and ids. Each of these is read only by the branch for the
 * ViewModel it belongs to, so a factory instance is normally set up with the arguments of the
 * screen about to be shown. Anything left out reaches that ViewModel as its default (0L, an empty
 * string, 1 or true). create walks a fixed list of type checks, builds the first matching
 * ViewModel with its dependencies, and for any unlisted type calls error, which throws
 * IllegalStateException naming the class. Platform helpers for payment and image or video picking
 * are constructed new for each ViewModel rather than taken from SharedModule.
 */
package com.garderex.userapp.ui.vm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.feature.abacus.AbacusViewModel
import com.garderex.userapp.feature.aftersale.AfterSaleViewModel
import com.garderex.userapp.feature.article.ArticleDetailViewModel
import com.garderex.userapp.feature.article.ArticleFeedViewModel
import com.garderex.userapp.feature.article.ArticleSearchViewModel
import com.garderex.userapp.feature.article.VideoCreateViewModel
import com.garderex.userapp.feature.auth.LoginViewModel
import com.garderex.userapp.feature.autosell.AutoSellViewModel
import com.garderex.userapp.feature.autotrade.AutoTradeViewModel
import com.garderex.userapp.feature.beimall.BeiMallViewModel
import com.garderex.userapp.feature.cart.CartViewModel
import com.garderex.userapp.feature.cart.GoldBarCartViewModel
import com.garderex.userapp.feature.coupon.CouponViewModel
import com.garderex.userapp.feature.customfactory.CustomFactoryDetailViewModel
import com.garderex.userapp.feature.customfactory.CustomFactoryOrderViewModel
import com.garderex.userapp.feature.customfactory.CustomFactoryViewModel
import com.garderex.userapp.feature.flashsale.FlashSaleConfirmViewModel
import com.garderex.userapp.feature.flashsale.FlashSaleDetailViewModel
import com.garderex.userapp.feature.flashsale.FlashSaleOrderViewModel
import com.garderex.userapp.feature.flashsale.FlashSaleViewModel
import com.garderex.userapp.feature.goldbar.GoldBarOrderDetailViewModel
import com.garderex.userapp.feature.goldbar.GoldBarPayOrderViewModel
import com.garderex.userapp.feature.goldbarlist.GoldBarListViewModel
import com.garderex.userapp.feature.goldboard.GoldBoardViewModel
import com.garderex.userapp.feature.goldprice.GoldPriceViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyDepositViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyDetailViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyFinalPaymentViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyOrderDetailViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyOrdersViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyViewModel
import com.garderex.userapp.feature.home.HomeViewModel
import com.garderex.userapp.feature.joinus.MerchantSettleViewModel
import com.garderex.userapp.feature.joinus.PurchasingViewModel
import com.garderex.userapp.feature.joinus.RecommenderViewModel
import com.garderex.userapp.feature.joinus.TalentApplyViewModel
import com.garderex.userapp.feature.live.LiveListViewModel
import com.garderex.userapp.feature.live.LiveRoomViewModel
import com.garderex.userapp.feature.lockprice.LockPriceViewModel
import com.garderex.userapp.feature.membership.MembershipViewModel
import com.garderex.userapp.feature.mine.ArticleDraftViewModel
import com.garderex.userapp.feature.mine.BankCardViewModel
import com.garderex.userapp.feature.mine.MineNotesViewModel
import com.garderex.userapp.feature.mine.MineViewModel
import com.garderex.userapp.feature.mine.SettingsAccountViewModel
import com.garderex.userapp.feature.mine.UserFansListViewModel
import com.garderex.userapp.feature.mine.UserPersonalViewModel
import com.garderex.userapp.feature.order.FactoryOrderListViewModel
import com.garderex.userapp.feature.order.GoldBarOrderListViewModel
import com.garderex.userapp.feature.order.GroupBuyingOrderListViewModel
import com.garderex.userapp.feature.order.LockPriceOrderListViewModel
import com.garderex.userapp.feature.order.OrderConfirmViewModel
import com.garderex.userapp.feature.order.OrderViewModel
import com.garderex.userapp.feature.order.PaymentResultViewModel
import com.garderex.userapp.feature.product.ProductListViewModel
import com.garderex.userapp.feature.product.ProductSearchHistoryStore
import com.garderex.userapp.feature.profile.IdentityVerificationViewModel
import com.garderex.userapp.feature.profile.ProfileViewModel
import com.garderex.userapp.feature.ranking.RankingViewModel
import com.garderex.userapp.feature.voucher.VoucherViewModel
import com.garderex.userapp.feature.wallet.RechargeViewModel
import com.garderex.userapp.feature.wallet.StoreGoldNoticeStore
import com.garderex.userapp.feature.wallet.StoreGoldOrderViewModel
import com.garderex.userapp.feature.wallet.StoreGoldRulesStore
import com.garderex.userapp.feature.wallet.StoreGoldViewModel
import com.garderex.userapp.feature.wallet.WalletRecordsViewModel
import com.garderex.userapp.feature.wallet.WalletViewModel
import com.garderex.userapp.feature.withdraw.WithdrawViewModel

/**
 * 共享 ViewModel 工厂：按类型登记需要注入依赖的页面 ViewModel，未登记的类型直接报错。
 */
class AppViewModelFactory(
    private val sharedModule: SharedModule,
    /** VoucherViewModel 专用：锁价单号。 */
    private val voucherLockOrderNo: String = "",
    /** VoucherViewModel 专用：金属类型。 */
    private val voucherMetalType: Int = 1,
    /** VoucherViewModel 专用：锁价成交价展示串。 */
    private val voucherPriceYuan: String = "",
    /** VoucherViewModel 专用：截止时间（ms）。 */
    private val voucherExpireAtMs: Long = 0L,
    /** VoucherViewModel 专用：是否来自云仓金充值流程。 */
    private val voucherFromMaterialTopUp: Boolean = false,
    /** ArticleDetailViewModel 专用：笔记 id。 */
    private val articleId: Long = 0L,
    /** GoldBarPayOrder 专用：云仓转让支付页订单号。 */
    private val goldBarPayOrderNo: String = "",
    /** GoldBarDetail 专用：云仓转让详情订单号。 */
    private val goldBarDetailOrderNo: String = "",
    /** OrderConfirm 专用：预下单号。 */
    private val preOrderNo: String = "",
    /** OrderConfirm 专用：直播间 id。 */
    private val liveRoomId: Long = 0L,
    /** OrderConfirm 专用：直播场次 id。 */
    private val liveSessionId: Long = 0L,
    /** FlashSaleDetail 专用：秒杀商品 id。 */
    private val flashSaleProductId: Long = 0L,
    /** FlashSaleConfirm 专用：秒杀预下单号。 */
    private val flashSalePreOrderNo: String = "",
    /** FlashSaleConfirm 专用：秒杀活动订单号，空白时按 null 传入。 */
    private val flashSaleMsOrderId: String = "",
    /** CustomFactoryDetail 专用：定制工厂商品 id。 */
    private val customFactoryProductId: Long = 0L,
    /** CustomFactoryOrder 专用：定制订单 id。 */
    private val customFactoryOrderId: Long = 0L,
    /** PaymentResult 专用：订单号。 */
    private val paymentResultOrderNo: String = "",
    /** PaymentResult 专用：导航层传入的支付是否成功。 */
    private val paymentResultSuccess: Boolean = true,
    /** PaymentResult 专用：支付失败文案。 */
    private val paymentResultFailMsg: String = "",
    /** PaymentResult 专用：支付成功后上报的来源直播。 */
    private val paymentResultLiveSources: List<com.garderex.userapp.domain.model.CheckoutLiveSource> = emptyList(),
    /** GroupBuyDetail / GroupBuyDeposit：拼团活动 id。 */
    private val groupBuyActivityId: Long = 0L,
    /** GroupBuyDeposit 专用：订金支付单号。 */
    private val groupBuyPinkOrderId: String = "",
    /** GroupBuyDeposit 专用：下单份数。 */
    private val groupBuyQuantity: Int = 1,
    /** GroupBuyDeposit 专用：下单规格 valueId。 */
    private val groupBuyAttrValueId: String = "",
    /** GroupBuyOrderDetail 专用：拼团订单 id。 */
    private val groupBuyOrderId: String = "",
    /** GroupBuyFinalPayment 专用：拼团 id。 */
    private val groupBuyPinkId: Long = 0L,
    /** OrderConfirm / PaymentResult：当前用户 id。 */
    private val currentUserId: Long = 0L,
) : ViewModelProvider.Factory {
    /**
     * create tests modelClass against each listed class from top to bottom. isAssignableFrom is
     * true when the listed class equals modelClass or is a subtype of it, so a request for
     * LoginViewModel::class.java stops at the first branch. A request for a broader type such as
     * ViewModel::class.java would also stop there, because every listed class is a subtype. The
     * cast to T holds because the built object's class is one that modelClass accepts, but the
     * compiler can't prove that through the generic, hence the suppressed warning. A branch placed
     * after a branch for one of its supertypes would never be reached.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        // Login takes the login use case plus the auth and settings repositories and no route
        // arguments, so any factory instance can build it.
        modelClass.isAssignableFrom(LoginViewModel::class.java) ->
            LoginViewModel(
                loginUseCase = sharedModule.loginUseCase(),
                authRepository = sharedModule.authRepository(),
                settingsRepository = sharedModule.settingsRepository(),
            ) as T
        // The search history store is constructed anew on every create over the shared key-value
        // storage, so stored history lives in that storage, not in this store object.
        // ArticleSearchViewModel builds the same store type over the same storage.
        modelClass.isAssignableFrom(ProductListViewModel::class.java) ->
            ProductListViewModel(
                searchProductsUseCase = sharedModule.searchProductsUseCase(),
                getProductDetailUseCase = sharedModule.getProductDetailUseCase(),
                productRepository = sharedModule.productRepository(),
                searchHistoryStore = ProductSearchHistoryStore(sharedModule.keyValueStorage),
            ) as T
        // BeiMall combines its own repository with the order, user and settings repositories and
        // reads none of the constructor's route arguments.
        modelClass.isAssignableFrom(BeiMallViewModel::class.java) ->
            BeiMallViewModel(
                repository = sharedModule.beiMallRepository(),
                orderRepository = sharedModule.orderRepository(),
                userRepository = sharedModule.userRepository(),
                settingsRepository = sharedModule.settingsRepository(),
            ) as T
        // Cart takes the general cart and order repositories, unlike GoldBarCartViewModel below,
        // which gets the gold bar ones.
        modelClass.isAssignableFrom(CartViewModel::class.java) ->
            CartViewModel(
                cartRepository = sharedModule.cartRepository(),
                orderRepository = sharedModule.orderRepository(),
            ) as T
        // The orderRepository argument here is the gold bar order list repository, not the general
        // order repository. The quote websocket comes from the same getGoldQuoteWsClient call used
        // by the other price-showing screens.
        modelClass.isAssignableFrom(GoldBarCartViewModel::class.java) ->
            GoldBarCartViewModel(
                repository = sharedModule.goldBarCartRepository(),
                orderRepository = sharedModule.goldBarOrderListRepository(),
                quoteClient = sharedModule.goldQuoteWsClient,
            ) as T
        // The pay use case is assembled here by passing a newly constructed AlipayPayment to
        // SharedModule, so each OrderViewModel gets its own payment helper inside its own use case
        // call.
        modelClass.isAssignableFrom(OrderViewModel::class.java) ->
            OrderViewModel(
                orderRepository = sharedModule.orderRepository(),
                payOrderUseCase = sharedModule.payOrderUseCase(com.garderex.userapp.core.platform.AlipayPayment()),
                orderCenterRepository = sharedModule.orderCenterRepository(),
                paymentSceneRepository = sharedModule.paymentSceneRepository,
                yikePaymentRepository = sharedModule.yikePaymentRepository,
                userRepository = sharedModule.userRepository(),
            ) as T
        // After-sale needs only the general order repository.
        modelClass.isAssignableFrom(AfterSaleViewModel::class.java) ->
            AfterSaleViewModel(orderRepository = sharedModule.orderRepository()) as T
        // The single dependency is the gold price repository, which Home, LockPrice, AutoTrade and
        // StoreGold also receive.
        modelClass.isAssignableFrom(GoldPriceViewModel::class.java) ->
            GoldPriceViewModel(repository = sharedModule.goldPriceRepository) as T
        // Home pairs the home repository with the gold price and quote repositories and the gold
        // bar cart repository.
        modelClass.isAssignableFrom(HomeViewModel::class.java) ->
            HomeViewModel(
                homeRepository = sharedModule.homeRepository(),
                goldPriceRepository = sharedModule.goldPriceRepository,
                authRepository = sharedModule.authRepository(),
                goldBarCartRepository = sharedModule.goldBarCartRepository(),
                quoteRepository = sharedModule.goldQuoteRepository(),
            ) as T
        // The board gets the kline API directly rather than a repository. It also takes key-value
        // storage and the live quote websocket client next to the quote repository.
        modelClass.isAssignableFrom(GoldBoardViewModel::class.java) ->
            GoldBoardViewModel(
                marketKlineApi = sharedModule.marketKlineApi(),
                keyValueStorage = sharedModule.keyValueStorage,
                liveQuoteWebSocket = sharedModule.goldQuoteWsClient,
                quoteRepository = sharedModule.goldQuoteRepository(),
                authRepository = sharedModule.authRepository(),
            ) as T
        // This shares homeRepository with HomeViewModel, and takes the gold bar cart and gold bar
        // order list repositories under the names cartRepository and orderRepository.
        modelClass.isAssignableFrom(GoldBarListViewModel::class.java) ->
            GoldBarListViewModel(
                homeRepository = sharedModule.homeRepository(),
                wsClient = sharedModule.goldQuoteWsClient,
                quoteRepository = sharedModule.goldQuoteRepository(),
                authRepository = sharedModule.authRepository(),
                cartRepository = sharedModule.goldBarCartRepository(),
                orderRepository = sharedModule.goldBarOrderListRepository(),
            ) as T
        // The feed takes the article, auth and content safety repositories; ArticleDetail and
        // UserPersonal receive the same three.
        modelClass.isAssignableFrom(ArticleFeedViewModel::class.java) ->
            ArticleFeedViewModel(
                repository = sharedModule.articleRepository(),
                authRepository = sharedModule.authRepository(),
                contentSafetyRepository = sharedModule.contentSafetyRepository(),
            ) as T
        // Membership receives a newly constructed AlipayPayment directly rather than a pay use
        // case. It also gets the payment scene and yike payment repositories and the BeiMall
        // repository.
        modelClass.isAssignableFrom(MembershipViewModel::class.java) ->
            MembershipViewModel(
                fetchSvipStatusUseCase = sharedModule.fetchSvipStatusUseCase(),
                userRepository = sharedModule.userRepository(),
                svipPurchaseRepository = sharedModule.svipPurchaseRepository(),
                alipayPayment = com.garderex.userapp.core.platform.AlipayPayment(),
                paymentSceneRepository = sharedModule.paymentSceneRepository,
                yikePaymentRepository = sharedModule.yikePaymentRepository,
                vipLevelRepository = sharedModule.vipLevelRepository,
                settingsRepository = sharedModule.settingsRepository(),
                beiMallRepository = sharedModule.beiMallRepository(),
            ) as T
        // uploadAvatar is a bound function reference, so each invocation calls uploadUserAvatar on
        // this factory's sharedModule instance.
        modelClass.isAssignableFrom(ProfileViewModel::class.java) ->
            ProfileViewModel(
                updateProfileUseCase = sharedModule.updateProfileUseCase(),
                addressCrudUseCase = sharedModule.addressCrudUseCase(),
                realNameVerifyUseCase = sharedModule.realNameVerifyUseCase(),
                userRepository = sharedModule.userRepository(),
                // 头像上传委托给 SharedModule。
                uploadAvatar = sharedModule::uploadUserAvatar,
            ) as T
        // A new ImagePicker is built for every verification ViewModel, and no route argument is
        // involved.
        modelClass.isAssignableFrom(IdentityVerificationViewModel::class.java) ->
            IdentityVerificationViewModel(
                repository = sharedModule.identityVerificationRepository(),
                userRepository = sharedModule.userRepository(),
                imagePicker = com.garderex.userapp.core.platform.ImagePicker(),
            ) as T
        // The flash sale list takes only the flash sale repository, the same one FlashSaleOrder,
        // Detail and Confirm get.
        modelClass.isAssignableFrom(FlashSaleViewModel::class.java) ->
            FlashSaleViewModel(repository = sharedModule.flashSaleRepository()) as T
        // The custom factory list takes one repository and no route arguments.
        modelClass.isAssignableFrom(CustomFactoryViewModel::class.java) ->
            CustomFactoryViewModel(repository = sharedModule.customFactoryRepository()) as T
        // productId comes from customFactoryProductId and stays 0L when the factory was built
        // without it. The material top-up coordinator is requested from SharedModule on each
        // create.
        modelClass.isAssignableFrom(CustomFactoryDetailViewModel::class.java) ->
            CustomFactoryDetailViewModel(
                productId = customFactoryProductId,
                repository = sharedModule.customFactoryRepository(),
                settingsRepository = sharedModule.settingsRepository(),
                walletRepository = sharedModule.walletRepository(),
                materialTopUpCoordinator = sharedModule.createMaterialTopUpCoordinator(),
            ) as T
        // orderId comes from customFactoryOrderId (default 0L), which is separate from
        // customFactoryProductId, so the detail and order pages each need their own argument set
        // on the factory.
        modelClass.isAssignableFrom(CustomFactoryOrderViewModel::class.java) ->
            CustomFactoryOrderViewModel(
                orderId = customFactoryOrderId,
                repository = sharedModule.customFactoryRepository(),
                userRepository = sharedModule.userRepository(),
                walletRepository = sharedModule.walletRepository(),
                integralRepository = sharedModule.integralDeductionRepository(),
                paymentSceneRepository = sharedModule.paymentSceneRepository,
                yikePaymentRepository = sharedModule.yikePaymentRepository,
            ) as T
        // fetchUserProfile is bound to the repository returned by a single userRepository() call
        // made at creation time, so every later getOtherUserProfile call goes to that same
        // receiver.
        modelClass.isAssignableFrom(LiveListViewModel::class.java) ->
            LiveListViewModel(
                getLiveRoomListUseCase = sharedModule.getLiveRoomListUseCase(),
                authRepository = sharedModule.authRepository(),
                getAnchorProfile = sharedModule.userRepository()::getOtherUserProfile,
            ) as T
        // This is the largest dependency list. It has use cases for session, room detail, goods,
        // neighbors, metal prices, share info and likes, a chat websocket from
        // createLiveChatWebSocket, and the gold quote client. No route argument is passed, so this
        // factory does not choose which room is shown.
        modelClass.isAssignableFrom(LiveRoomViewModel::class.java) ->
            LiveRoomViewModel(
                materialTopUpCoordinator = sharedModule.createMaterialTopUpCoordinator(),
                getLiveSessionUseCase = sharedModule.getLiveSessionUseCase(),
                getRoomDetailUseCase = sharedModule.getRoomDetailUseCase(),
                getRoomGoodsUseCase = sharedModule.getRoomGoodsUseCase(),
                getRoomNeighborsUseCase = sharedModule.getRoomNeighborsUseCase(),
                getMetalPricesUseCase = sharedModule.getMetalPricesUseCase(),
                getShareInfoUseCase = sharedModule.getShareInfoUseCase(),
                sendLikeUseCase = sharedModule.sendLikeUseCase(),
                liveRoomRepository = sharedModule.liveRoomRepository(),
                liveChatWebSocket = sharedModule.createLiveChatWebSocket(),
                articleRepository = sharedModule.articleRepository(),
                walletRepository = sharedModule.walletRepository(),
                authRepository = sharedModule.authRepository(),
                contentSafetyRepository = sharedModule.contentSafetyRepository(),
                liveProductCommerceRepository = sharedModule.liveProductCommerceRepository(),
                lockPriceRepository = sharedModule.lockPriceRepository(),
                goldQuoteWebSocket = sharedModule.goldQuoteWsClient,
                goldQuoteRepository = sharedModule.goldQuoteRepository(),
                userRepository = sharedModule.userRepository(),
            ) as T
        // Flash sale orders need only the flash sale repository.
        modelClass.isAssignableFrom(FlashSaleOrderViewModel::class.java) ->
            FlashSaleOrderViewModel(repository = sharedModule.flashSaleRepository()) as T
        // productId comes from flashSaleProductId (default 0L). The quote, wallet and lock price
        // dependencies match those given to FlashSaleConfirm and GroupBuyFinalPayment.
        modelClass.isAssignableFrom(FlashSaleDetailViewModel::class.java) ->
            FlashSaleDetailViewModel(
                materialTopUpCoordinator = sharedModule.createMaterialTopUpCoordinator(),
                productId = flashSaleProductId,
                repository = sharedModule.flashSaleRepository(),
                cartRepository = sharedModule.cartRepository(),
                authRepository = sharedModule.authRepository(),
                walletRepository = sharedModule.walletRepository(),
                lockPriceRepository = sharedModule.lockPriceRepository(),
                goldQuoteWsClient = sharedModule.goldQuoteWsClient,
                goldQuoteRepository = sharedModule.goldQuoteRepository(),
                userRepository = sharedModule.userRepository(),
            ) as T
        // routeMseckillOrderNo becomes null when flashSaleMsOrderId is empty or whitespace only,
        // so "" and "  " both arrive as null while "A1" arrives unchanged. preOrderNo here reads
        // flashSalePreOrderNo, not the preOrderNo field that OrderConfirm uses.
        modelClass.isAssignableFrom(FlashSaleConfirmViewModel::class.java) ->
            FlashSaleConfirmViewModel(
                materialTopUpCoordinator = sharedModule.createMaterialTopUpCoordinator(),
                preOrderNo = flashSalePreOrderNo,
                msOrderId = flashSaleMsOrderId.takeIf { it.isNotBlank() },
                integralRepository = sharedModule.integralDeductionRepository(),
                repository = sharedModule.flashSaleRepository(),
                userRepository = sharedModule.userRepository(),
                settingsRepository = sharedModule.settingsRepository(),
                couponRepository = sharedModule.couponRepository(),
                paymentSceneRepository = sharedModule.paymentSceneRepository,
                yikePaymentRepository = sharedModule.yikePaymentRepository,
                walletRepository = sharedModule.walletRepository(),
                lockPriceRepository = sharedModule.lockPriceRepository(),
                goldQuoteWsClient = sharedModule.goldQuoteWsClient,
                goldQuoteRepository = sharedModule.goldQuoteRepository(),
            ) as T
        // The group buy list takes the group buy and settings repositories and no route arguments.
        modelClass.isAssignableFrom(GroupBuyViewModel::class.java) ->
            GroupBuyViewModel(
                repository = sharedModule.groupBuyRepository(),
                settingsRepository = sharedModule.settingsRepository(),
            ) as T
        // activityId reads groupBuyActivityId, the same field GroupBuyDeposit reads, so both pages
        // take the activity from one argument.
        modelClass.isAssignableFrom(GroupBuyDetailViewModel::class.java) ->
            GroupBuyDetailViewModel(
                activityId = groupBuyActivityId,
                repository = sharedModule.groupBuyRepository(),
            ) as T
        // Four route values are forwarded: activity id, pinkOrderId, quantity (default 1) and
        // attrValueId. Payment goes through a newly built AlipayPayment.
        modelClass.isAssignableFrom(GroupBuyDepositViewModel::class.java) ->
            GroupBuyDepositViewModel(
                activityId = groupBuyActivityId,
                pinkOrderId = groupBuyPinkOrderId,
                purchaseQuantity = groupBuyQuantity,
                selectedSpecId = groupBuyAttrValueId,
                repository = sharedModule.groupBuyRepository(),
                walletRepository = sharedModule.walletRepository(),
                userRepository = sharedModule.userRepository(),
                settingsRepository = sharedModule.settingsRepository(),
                alipayPayment = com.garderex.userapp.core.platform.AlipayPayment(),
            ) as T
        // Group buy orders need only the group buy repository.
        modelClass.isAssignableFrom(GroupBuyOrdersViewModel::class.java) ->
            GroupBuyOrdersViewModel(repository = sharedModule.groupBuyRepository()) as T
        // orderId is the String field groupBuyOrderId, unlike the Long ids used by most other
        // branches.
        modelClass.isAssignableFrom(GroupBuyOrderDetailViewModel::class.java) ->
            GroupBuyOrderDetailViewModel(
                orderId = groupBuyOrderId,
                repository = sharedModule.groupBuyRepository(),
            ) as T
        // pinkId reads the Long groupBuyPinkId, which is a different field from the String
        // groupBuyPinkOrderId read by the deposit page.
        modelClass.isAssignableFrom(GroupBuyFinalPaymentViewModel::class.java) ->
            GroupBuyFinalPaymentViewModel(
                materialTopUpCoordinator = sharedModule.createMaterialTopUpCoordinator(),
                pinkId = groupBuyPinkId,
                repository = sharedModule.groupBuyRepository(),
                userRepository = sharedModule.userRepository(),
                walletRepository = sharedModule.walletRepository(),
                settingsRepository = sharedModule.settingsRepository(),
                lockPriceRepository = sharedModule.lockPriceRepository(),
                goldQuoteWsClient = sharedModule.goldQuoteWsClient,
                goldQuoteRepository = sharedModule.goldQuoteRepository(),
                alipayPayment = com.garderex.userapp.core.platform.AlipayPayment(),
            ) as T
        // The coupon list takes only the coupon repository.
        modelClass.isAssignableFrom(CouponViewModel::class.java) ->
            CouponViewModel(couponRepository = sharedModule.couponRepository()) as T
        // The lock price screen takes the lock price repository together with the gold price
        // repository.
        modelClass.isAssignableFrom(LockPriceViewModel::class.java) ->
            LockPriceViewModel(
                lockPriceRepository = sharedModule.lockPriceRepository(),
                goldPriceRepository = sharedModule.goldPriceRepository,
            ) as T
        // All five voucher fields are forwarded unchanged. voucherExpireAtMs is in milliseconds
        // and defaults to 0L, and metalType defaults to 1 when the caller gives none.
        modelClass.isAssignableFrom(VoucherViewModel::class.java) ->
            VoucherViewModel(
                lockOrderNo = voucherLockOrderNo,
                metalType = voucherMetalType,
                lockPriceYuan = voucherPriceYuan,
                expireAtMs = voucherExpireAtMs,
                fromMaterialTopUp = voucherFromMaterialTopUp,
                repository = sharedModule.voucherRepository(),
                imagePicker = com.garderex.userapp.core.platform.ImagePicker(),
                userRepository = sharedModule.userRepository(),
                settingsRepository = sharedModule.settingsRepository(),
                paymentSceneRepository = sharedModule.paymentSceneRepository,
                yikePaymentRepository = sharedModule.yikePaymentRepository,
            ) as T
        // orderNo reads goldBarDetailOrderNo, while GoldBarPayOrderViewModel reads the separate
        // goldBarPayOrderNo, so setting one does not feed the other. settingsApi is the mini
        // program config API, not the settings repository.
        modelClass.isAssignableFrom(GoldBarOrderDetailViewModel::class.java) ->
            GoldBarOrderDetailViewModel(
                orderNo = goldBarDetailOrderNo,
                repository = sharedModule.goldBarOrderListRepository(),
                configApi = sharedModule.miniProgramConfigApi(),
            ) as T
        // The wallet takes the wallet, user, settings and coupon repositories.
        modelClass.isAssignableFrom(WalletViewModel::class.java) ->
            WalletViewModel(
                repository = sharedModule.walletRepository(),
                userRepository = sharedModule.userRepository(),
                settingsRepository = sharedModule.settingsRepository(),
                couponRepository = sharedModule.couponRepository(),
            ) as T
        // Recharge builds its own ImagePicker and gets the yike payment repository without the
        // payment scene repository.
        modelClass.isAssignableFrom(RechargeViewModel::class.java) ->
            RechargeViewModel(
                repository = sharedModule.walletRepository(),
                userRepository = sharedModule.userRepository(),
                settingsRepository = sharedModule.settingsRepository(),
                imagePicker = com.garderex.userapp.core.platform.ImagePicker(),
                yikePaymentRepository = sharedModule.yikePaymentRepository,
            ) as T
        // Wallet records take only the wallet repository.
        modelClass.isAssignableFrom(WalletRecordsViewModel::class.java) ->
            WalletRecordsViewModel(repository = sharedModule.walletRepository()) as T
        // Auto trade pairs its repository with the gold price repository.
        modelClass.isAssignableFrom(AutoTradeViewModel::class.java) ->
            AutoTradeViewModel(
                repository = sharedModule.autoTradeRepository(),
                goldPriceRepository = sharedModule.goldPriceRepository,
            ) as T
        // The notice store and the rules store are both created anew over the same key-value
        // storage that ProductSearchHistoryStore and GoldBoard use.
        modelClass.isAssignableFrom(StoreGoldViewModel::class.java) ->
            StoreGoldViewModel(
                repository = sharedModule.depositRepository(),
                quoteRepository = sharedModule.goldQuoteRepository(),
                goldPriceRepository = sharedModule.goldPriceRepository,
                settingsRepository = sharedModule.settingsRepository(),
                authRepository = sharedModule.authRepository(),
                noticeStore = StoreGoldNoticeStore(sharedModule.keyValueStorage),
                rulesStore = StoreGoldRulesStore(sharedModule.keyValueStorage),
                imagePicker = com.garderex.userapp.core.platform.ImagePicker(),
            ) as T
        // Store gold orders share depositRepository with StoreGoldViewModel.
        modelClass.isAssignableFrom(StoreGoldOrderViewModel::class.java) ->
            StoreGoldOrderViewModel(repository = sharedModule.depositRepository()) as T
        // Withdraw takes the withdraw repository, which GoldBarPayOrder also receives.
        modelClass.isAssignableFrom(WithdrawViewModel::class.java) ->
            WithdrawViewModel(repository = sharedModule.withdrawRepository()) as T
        // Ranking takes the ranking and user repositories.
        modelClass.isAssignableFrom(RankingViewModel::class.java) ->
            RankingViewModel(
                repository = sharedModule.rankingRepository(),
                userRepository = sharedModule.userRepository(),
            ) as T
        // Abacus takes its own repository plus the auth repository.
        modelClass.isAssignableFrom(AbacusViewModel::class.java) ->
            AbacusViewModel(
                repository = sharedModule.abacusRepository(),
                authRepository = sharedModule.authRepository(),
            ) as T
        // AutoSell's repository comes from automatedRepository(), not from autoTradeRepository().
        modelClass.isAssignableFrom(AutoSellViewModel::class.java) ->
            AutoSellViewModel(repository = sharedModule.automatedRepository()) as T
        // aid reads articleId, which is 0L when the factory was not given one.
        modelClass.isAssignableFrom(ArticleDetailViewModel::class.java) ->
            ArticleDetailViewModel(
                articleId = articleId,
                repository = sharedModule.articleRepository(),
                userRepository = sharedModule.userRepository(),
                authRepository = sharedModule.authRepository(),
                contentSafetyRepository = sharedModule.contentSafetyRepository(),
            ) as T
        // Article search reuses the product search pieces: the search products use case, the
        // product and home repositories, and a new ProductSearchHistoryStore over the shared
        // storage. It therefore works on the same kind of stored history as ProductListViewModel.
        modelClass.isAssignableFrom(ArticleSearchViewModel::class.java) ->
            ArticleSearchViewModel(
                articleRepository = sharedModule.articleRepository(),
                searchProducts = sharedModule.searchProductsUseCase(),
                homeRepository = sharedModule.homeRepository(),
                productRepository = sharedModule.productRepository(),
                searchHistoryStore = ProductSearchHistoryStore(sharedModule.keyValueStorage),
                userRepository = sharedModule.userRepository(),
                authRepository = sharedModule.authRepository(),
            ) as T
        // Recommender takes the join-us, settings and user repositories.
        modelClass.isAssignableFrom(RecommenderViewModel::class.java) ->
            RecommenderViewModel(
                repository = sharedModule.joinUsRepository(),
                settingsRepository = sharedModule.settingsRepository(),
                userRepository = sharedModule.userRepository(),
            ) as T
        // Merchant settle gets its own ImagePicker plus the join-us, user and auth repositories.
        modelClass.isAssignableFrom(MerchantSettleViewModel::class.java) ->
            MerchantSettleViewModel(
                userRepository = sharedModule.userRepository(),
                repository = sharedModule.joinUsRepository(),
                authRepository = sharedModule.authRepository(),
                imagePicker = com.garderex.userapp.core.platform.ImagePicker(),
            ) as T
        // Talent apply takes the live room repository as its main repository, together with the
        // identity verification repository that IdentityVerificationViewModel also uses.
        modelClass.isAssignableFrom(TalentApplyViewModel::class.java) ->
            TalentApplyViewModel(
                repository = sharedModule.liveRoomRepository(),
                userRepository = sharedModule.userRepository(),
                identityVerificationRepository = sharedModule.identityVerificationRepository(),
                imagePicker = com.garderex.userapp.core.platform.ImagePicker(),
            ) as T
        // Purchasing takes the join-us and auth repositories.
        modelClass.isAssignableFrom(PurchasingViewModel::class.java) ->
            PurchasingViewModel(
                repository = sharedModule.joinUsRepository(),
                authRepository = sharedModule.authRepository(),
            ) as T
        // My notes takes the article and user repositories, the same pair given to UserFansList
        // and ArticleDraft.
        modelClass.isAssignableFrom(MineNotesViewModel::class.java) ->
            MineNotesViewModel(
                repository = sharedModule.articleRepository(),
                userRepository = sharedModule.userRepository(),
            ) as T
        // Mine reads from the user, article, order and live room repositories.
        modelClass.isAssignableFrom(MineViewModel::class.java) ->
            MineViewModel(
                userRepository = sharedModule.userRepository(),
                articleRepository = sharedModule.articleRepository(),
                orderRepository = sharedModule.orderRepository(),
                liveRoomRepository = sharedModule.liveRoomRepository(),
            ) as T
        // The fans list takes the article and user repositories.
        modelClass.isAssignableFrom(UserFansListViewModel::class.java) ->
            UserFansListViewModel(
                articleRepository = sharedModule.articleRepository(),
                userRepository = sharedModule.userRepository(),
            ) as T
        // Drafts take the article and user repositories.
        modelClass.isAssignableFrom(ArticleDraftViewModel::class.java) ->
            ArticleDraftViewModel(
                repository = sharedModule.articleRepository(),
                userRepository = sharedModule.userRepository(),
            ) as T
        // UserPersonal gets the live room, user, article, auth and content safety repositories.
        modelClass.isAssignableFrom(UserPersonalViewModel::class.java) ->
            UserPersonalViewModel(
                liveRoomRepository = sharedModule.liveRoomRepository(),
                userRepository = sharedModule.userRepository(),
                articleRepository = sharedModule.articleRepository(),
                authRepository = sharedModule.authRepository(),
                contentSafetyRepository = sharedModule.contentSafetyRepository(),
            ) as T
        // Video creation builds both a new ImagePicker and a new VideoPicker.
        modelClass.isAssignableFrom(VideoCreateViewModel::class.java) ->
            VideoCreateViewModel(
                repository = sharedModule.articleRepository(),
                userRepository = sharedModule.userRepository(),
                imagePicker = com.garderex.userapp.core.platform.ImagePicker(),
                videoPicker = com.garderex.userapp.core.platform.VideoPicker(),
            ) as T
        // Account settings take the settings, user and auth repositories.
        modelClass.isAssignableFrom(SettingsAccountViewModel::class.java) ->
            SettingsAccountViewModel(
                settingsRepository = sharedModule.settingsRepository(),
                userRepository = sharedModule.userRepository(),
                authRepository = sharedModule.authRepository(),
            ) as T
        // Bank cards are served by the wallet repository plus the user repository.
        modelClass.isAssignableFrom(BankCardViewModel::class.java) ->
            BankCardViewModel(
                walletRepository = sharedModule.walletRepository(),
                userRepository = sharedModule.userRepository(),
            ) as T
        // This reads preOrderNo, liveRoomId and liveSessionId (ids default 0L) and passes
        // currentUserId in as initialCurrentUserId. It shares the pending live mall payment store
        // with PaymentResultViewModel, both taken from getPendingLiveMallPaymentStore.
        modelClass.isAssignableFrom(OrderConfirmViewModel::class.java) ->
            OrderConfirmViewModel(
                preOrderNo = preOrderNo,
                liveRoomId = liveRoomId,
                liveSessionId = liveSessionId,
                repository = sharedModule.orderRepository(),
                couponRepository = sharedModule.couponRepository(),
                integralRepository = sharedModule.integralDeductionRepository(),
                settingsRepository = sharedModule.settingsRepository(),
                userRepository = sharedModule.userRepository(),
                paymentSceneRepository = sharedModule.paymentSceneRepository,
                yikePaymentRepository = sharedModule.yikePaymentRepository,
                currentUserId = currentUserId,
                pendingLiveMallPaymentStore = sharedModule.pendingLiveMallPaymentStore,
            ) as T
        // This is the widest payment setup. It gets a new ImagePicker and a new AlipayPayment, and
        // the transfer pay repository next to the order list repository. It also gets the
        // withdraw, e-sign, integral deduction, payment scene and yike payment repositories.
        // orderNo reads goldBarPayOrderNo.
        modelClass.isAssignableFrom(GoldBarPayOrderViewModel::class.java) ->
            GoldBarPayOrderViewModel(
                orderNo = goldBarPayOrderNo,
                repository = sharedModule.goldBarOrderListRepository(),
                payRepository = sharedModule.goldBarTransferPayRepository(),
                userRepository = sharedModule.userRepository(),
                walletRepository = sharedModule.walletRepository(),
                settingsApi = sharedModule.miniProgramConfigApi(),
                imagePicker = com.garderex.userapp.core.platform.ImagePicker(),
                integralDeductionRepository = sharedModule.integralDeductionRepository(),
                alipayPayment = com.garderex.userapp.core.platform.AlipayPayment(),
                settingsRepository = sharedModule.settingsRepository(),
                withdrawRepository = sharedModule.withdrawRepository(),
                paymentSceneRepository = sharedModule.paymentSceneRepository,
                yikePaymentRepository = sharedModule.yikePaymentRepository,
                eSignRepository = sharedModule.eSignRepository(),
            ) as T
        // The gold bar order list takes the same gold bar order list repository given to
        // GoldBarCart, GoldBarList and the gold bar detail and pay pages.
        modelClass.isAssignableFrom(GoldBarOrderListViewModel::class.java) ->
            GoldBarOrderListViewModel(repository = sharedModule.goldBarOrderListRepository()) as T
        // The LockPrice, Factory and GroupBuying order lists all read from orderCenterRepository,
        // which OrderViewModel also receives.
        modelClass.isAssignableFrom(LockPriceOrderListViewModel::class.java) ->
            LockPriceOrderListViewModel(repository = sharedModule.orderCenterRepository()) as T
        // Factory orders use the same orderCenterRepository as the lock price list above.
        modelClass.isAssignableFrom(FactoryOrderListViewModel::class.java) ->
            FactoryOrderListViewModel(repository = sharedModule.orderCenterRepository()) as T
        // Group buying orders also use orderCenterRepository, separate from the groupBuyRepository
        // used by GroupBuyOrdersViewModel.
        modelClass.isAssignableFrom(GroupBuyingOrderListViewModel::class.java) ->
            GroupBuyingOrderListViewModel(repository = sharedModule.orderCenterRepository()) as T
        // reportLivePaymentComplete is a lambda that calls sharedModule.liveRoomRepository() each
        // time it runs, not once at creation. It passes the room, session and order number on; the
        // live token stays empty because the repository fetches its own.
        // currentUserId is the same value OrderConfirm receives, and navigationSuccess defaults to
        // true.
        modelClass.isAssignableFrom(PaymentResultViewModel::class.java) ->
            PaymentResultViewModel(
                orderNo = paymentResultOrderNo,
                initialSuccess = paymentResultSuccess,
                initialFailMsg = paymentResultFailMsg,
                orderRepository = sharedModule.orderRepository(),
                liveSources = paymentResultLiveSources,
                currentUserId = currentUserId,
                pendingLiveMallPaymentStore = sharedModule.pendingLiveMallPaymentStore,
                liveOrderPaidReporter = { roomId, roomSessionId, orderNo ->
                    sharedModule.liveRoomRepository().reportOrderPaid(
                        roomId = roomId,
                        roomSessionId = roomSessionId,
                        orderNo = orderNo,
                        liveToken = "",
                    )
                },
            ) as T
        else -> error("AppViewModelFactory 未登记的 ViewModel 类型：${modelClass.name}")
    }
}

/**
 * 在 Composable 中创建 ViewModelProvider.Factory。
 */
@Composable
fun voucherViewModelFactory(
    lockOrderNo: String,
    metalType: Int,
    priceYuan: String,
    expireAtMs: Long,
    fromMaterialTopUp: Boolean,
): ViewModelProvider.Factory {
    // Read during composition, so the module captured is the one provided nearest the call site;
    // if a different module is provided, the remember keys change and a new factory is built.
    val module: SharedModule = LocalSharedModule.current
    // Every argument is a key, because an argument left out would keep a factory built with stale
    // values after it changed; for example, a new expireAtMs with the same lockOrderNo still
    // rebuilds the factory.
    return remember(module, lockOrderNo, metalType, priceYuan, expireAtMs, fromMaterialTopUp) {
        AppViewModelFactory(sharedModule = module, voucherLockOrderNo = lockOrderNo, voucherMetalType = metalType, voucherPriceYuan = priceYuan, voucherExpireAtMs = expireAtMs, voucherFromMaterialTopUp = fromMaterialTopUp)
    }
}

/**
 * Factory for screens that need only the shared module and, optionally, a voucher lock order
 * number; called with no argument, it forwards the default string unchanged.
 */
@Composable
fun appViewModelFactory(
    voucherLockOrderNo: String = "",
): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, voucherLockOrderNo) {
        AppViewModelFactory(sharedModule = module, voucherLockOrderNo = voucherLockOrderNo)
    }
}

/** 资讯详情 factory */
@Composable
fun articleDetailViewModelFactory(articleId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    // The same pattern on one line: module and articleId are the only keys and the only values
    // forwarded.
    return remember(module, articleId) { AppViewModelFactory(sharedModule = module, articleId = articleId) }
}

/** 料金兑换抵扣 Pay Page */
@Composable
fun goldBarPayOrderViewModelFactory(orderNo: String): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, orderNo) {
        AppViewModelFactory(sharedModule = module, goldBarPayOrderNo = orderNo)
    }
}

/** 瑧金订单详情 (GoldBarOrderDetail) */
@Composable
fun goldBarOrderDetailViewModelFactory(orderNo: String): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, orderNo) {
        // Fills goldBarDetailOrderNo, a different parameter from the goldBarPayOrderNo that the
        // pay-page factory fills, although both take an order number.
        AppViewModelFactory(sharedModule = module, goldBarDetailOrderNo = orderNo)
    }
}

/** 确认订单 Screen（OrderConfirmation） */
@Composable
fun orderConfirmViewModelFactory(
    preOrderNo: String,
    liveRoomId: Long = 0L, liveSessionId: Long = 0L,
    currentUserId: Long = 0L,
): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, preOrderNo, liveRoomId, liveSessionId, currentUserId) {
        // flashSaleProductId is passed as 0L explicitly instead of being left at its default, and
        // the current user goes into currentUserId, the same parameter the payment result factory
        // fills.
        AppViewModelFactory(sharedModule = module, preOrderNo = preOrderNo,
            liveRoomId = liveRoomId, liveSessionId = liveSessionId,
            flashSaleProductId = 0L,
            currentUserId = currentUserId)
    }
}

/** 闪购商详 Factory —— productId 入参. */
@Composable
fun flashSaleDetailViewModelFactory(productId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, productId) {
        AppViewModelFactory(sharedModule = module, flashSaleProductId = productId)
    }
}

/** 闪购订单确认 Factory —— preOrderNo + msOrderId 双 path 入参. */
@Composable
fun flashSaleConfirmViewModelFactory(
    preOrderNo: String,
    msOrderId: String,
): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, preOrderNo, msOrderId) {
        // Both order identifiers are forwarded together, so a change in either one rebuilds the
        // factory.
        AppViewModelFactory(
            sharedModule = module,
            flashSalePreOrderNo = preOrderNo,
            flashSaleMsOrderId = msOrderId,
        )
    }
}

/** 金条工厂商详 Factory —— productId 入参. */
@Composable
fun customFactoryDetailViewModelFactory(productId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, productId) {
        AppViewModelFactory(sharedModule = module, customFactoryProductId = productId)
    }
}

/** 金条工厂订单详情 Factory —— orderId 入参. */
@Composable
fun customFactoryOrderViewModelFactory(orderId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, orderId) {
        AppViewModelFactory(sharedModule = module, customFactoryOrderId = orderId)
    }
}

/** 拼团商详 Factory —— activityId 入参. */
@Composable
fun groupBuyDetailViewModelFactory(activityId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, activityId) {
        AppViewModelFactory(sharedModule = module, groupBuyActivityId = activityId)
    }
}

/** 拼团支付定金 Factory —— activityId + pinkOrderId(参团) + quantity + attrValueId */
@Composable
fun groupBuyDepositViewModelFactory(
    activityId: Long,
    pinkOrderId: String,
    quantity: Int,
    attrValueId: String,
): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, activityId, pinkOrderId, quantity, attrValueId) {
        // The activity id goes into groupBuyActivityId, the same parameter the group buy
        // detail factory uses, alongside the three deposit-specific values.
        AppViewModelFactory(
            sharedModule = module,
            groupBuyActivityId = activityId,
            groupBuyPinkOrderId = pinkOrderId,
            groupBuyQuantity = quantity,
            groupBuyAttrValueId = attrValueId,
        )
    }
}

/** 拼团订单详情 Factory —— orderId 入参. */
@Composable
fun groupBuyOrderDetailViewModelFactory(orderId: String): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    // orderId is a String here, while the custom factory order factory takes its orderId as a
    // Long.
    return remember(module, orderId) {
        AppViewModelFactory(sharedModule = module, groupBuyOrderId = orderId)
    }
}

/** 补款结算页 Factory —— pinkId 入参. */
@Composable
fun groupBuyFinalPaymentViewModelFactory(pinkId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, pinkId) {
        AppViewModelFactory(sharedModule = module, groupBuyPinkId = pinkId)
    }
}

/** payment-result / payment-fail 共享 VM factory. */
@Composable
fun paymentResultViewModelFactory(
    orderNo: String,
    success: Boolean,
    failMsg: String,
    liveSources: List<CheckoutLiveSource> = emptyList(),
    currentUserId: Long = 0L,
): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    // liveSources is compared with equals, so a new list holding the same elements keeps the
    // existing factory, while any change in its elements rebuilds it.
    return remember(module, orderNo, success, failMsg, liveSources, currentUserId) {
        AppViewModelFactory(
            sharedModule = module,
            paymentResultOrderNo = orderNo,
            paymentResultSuccess = success,
            paymentResultFailMsg = failMsg,
            paymentResultLiveSources = liveSources,
            currentUserId = currentUserId,
        )
    }
}
