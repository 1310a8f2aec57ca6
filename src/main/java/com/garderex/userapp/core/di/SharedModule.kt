/*
 * Builds and holds the app's long-lived objects by hand. The constructor takes platform pieces: a
 * database driver factory, secure token storage, key-value storage, a file cache backend and an
 * optional IM client. Every other dependency is created on first read through Kotlin lazy
 * delegates. Most remote APIs share one HttpClient wired to the shared token store and
 * session-expired handler, and most repositories pair such an API with the shared
 * DispatcherProvider. Accessor functions mostly return the same cached instance, while use-case
 * factories, authRepository() and the create functions build a new object on each call. One
 * supervisor-backed appScope runs background work: the token store is started from init, and
 * startImSession and startLiveLogin launch session-driven work only when a caller invokes them.
 * switchBusinessServer wipes account state and cached tables before persisting a new server
 * choice, then emits a server-changed event.
 */
package com.garderex.userapp.core.di

import com.garderex.userapp.core.database.DatabaseDriverFactory
import com.garderex.userapp.core.database.DatabaseProvider
import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImSessionCoordinator
import com.garderex.userapp.core.im.ims.ImsApi
import com.garderex.userapp.core.im.ims.ImsImClient
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.AuthEvent
import com.garderex.userapp.core.network.AuthEventBus
import com.garderex.userapp.core.network.createHttpClient
import com.garderex.userapp.core.network.createWebSocketClient
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.core.platform.SecureTokenStorage
import com.garderex.userapp.core.storage.FileCacheBackend
import com.garderex.userapp.core.storage.FileCacheManager
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.telemetry.AppUsageApi
import com.garderex.userapp.core.telemetry.AppUsageTracker
import com.garderex.userapp.core.telemetry.LocalTelemetryClient
import com.garderex.userapp.core.telemetry.SafeTelemetryClient
import com.garderex.userapp.core.telemetry.TelemetryClient
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.local.AppDatabase
import com.garderex.userapp.data.local.CartDao
import com.garderex.userapp.data.local.ImsOutboxDao
import com.garderex.userapp.data.local.LockPriceDao
import com.garderex.userapp.data.local.OrderDao
import com.garderex.userapp.data.local.PendingLiveMallPaymentStore
import com.garderex.userapp.data.local.ProductDao
import com.garderex.userapp.data.local.SessionDao
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.data.remote.LiveChatWebSocketImpl
import com.garderex.userapp.data.remote.api.AbacusApi
import com.garderex.userapp.data.remote.api.AbacusApiImpl
import com.garderex.userapp.data.remote.api.AccumulateGoldApi
import com.garderex.userapp.data.remote.api.AccumulateGoldApiImpl
import com.garderex.userapp.data.remote.api.ArticleApi
import com.garderex.userapp.data.remote.api.ArticleApiImpl
import com.garderex.userapp.data.remote.api.AuthApi
import com.garderex.userapp.data.remote.api.AuthApiImpl
import com.garderex.userapp.data.remote.api.AutoTradeApi
import com.garderex.userapp.data.remote.api.AutoTradeApiImpl
import com.garderex.userapp.data.remote.api.AutomatedApi
import com.garderex.userapp.data.remote.api.AutomatedApiImpl
import com.garderex.userapp.data.remote.api.BeiMallApi
import com.garderex.userapp.data.remote.api.BeiMallApiImpl
import com.garderex.userapp.data.remote.api.CartApi
import com.garderex.userapp.data.remote.api.CartApiImpl
import com.garderex.userapp.data.remote.api.CheckoutShippingApi
import com.garderex.userapp.data.remote.api.CouponApi
import com.garderex.userapp.data.remote.api.CouponApiImpl
import com.garderex.userapp.data.remote.api.CustomFactoryApi
import com.garderex.userapp.data.remote.api.CustomFactoryApiImpl
import com.garderex.userapp.data.remote.api.DepositApi
import com.garderex.userapp.data.remote.api.DepositApiImpl
import com.garderex.userapp.data.remote.api.ESignApi
import com.garderex.userapp.data.remote.api.ESignApiImpl
import com.garderex.userapp.data.remote.api.FlashSaleApiImpl
import com.garderex.userapp.data.remote.api.GoldBarCartApi
import com.garderex.userapp.data.remote.api.GoldBarCartApiImpl
import com.garderex.userapp.data.remote.api.GoldBarOrderApi
import com.garderex.userapp.data.remote.api.GoldBarOrderApiImpl
import com.garderex.userapp.data.remote.api.GoldBarOrderListApi
import com.garderex.userapp.data.remote.api.GoldBarOrderListApiImpl
import com.garderex.userapp.data.remote.api.GoldQuoteApi
import com.garderex.userapp.data.remote.api.GoldQuoteApiImpl
import com.garderex.userapp.data.remote.api.GoldQuotePassportApi
import com.garderex.userapp.data.remote.api.GoldQuotePassportApiImpl
import com.garderex.userapp.data.remote.api.GroupBuyApiImpl
import com.garderex.userapp.data.remote.api.HomeApi
import com.garderex.userapp.data.remote.api.HomeApiImpl
import com.garderex.userapp.data.remote.api.IdentityVerificationApiImpl
import com.garderex.userapp.data.remote.api.IntegralDeductionApi
import com.garderex.userapp.data.remote.api.IntegralDeductionApiImpl
import com.garderex.userapp.data.remote.api.JoinUsApi
import com.garderex.userapp.data.remote.api.JoinUsApiImpl
import com.garderex.userapp.data.remote.api.LiveApiService
import com.garderex.userapp.data.remote.api.LockPriceApiImpl
import com.garderex.userapp.data.remote.api.MarketKlineApi
import com.garderex.userapp.data.remote.api.MarketKlineApiImpl
import com.garderex.userapp.data.remote.api.MembershipApiImpl
import com.garderex.userapp.data.remote.api.MessageAuditApi
import com.garderex.userapp.data.remote.api.MessageAuditApiImpl
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.api.MiniProgramConfigApiImpl
import com.garderex.userapp.data.remote.api.OrderApi
import com.garderex.userapp.data.remote.api.OrderApiImpl
import com.garderex.userapp.data.remote.api.OrderCenterApi
import com.garderex.userapp.data.remote.api.OrderCenterApiImpl
import com.garderex.userapp.data.remote.api.PaymentSceneApi
import com.garderex.userapp.data.remote.api.PaymentSceneApiImpl
import com.garderex.userapp.data.remote.api.ProductApi
import com.garderex.userapp.data.remote.api.ProductApiImpl
import com.garderex.userapp.data.remote.api.RankingApi
import com.garderex.userapp.data.remote.api.RankingApiImpl
import com.garderex.userapp.data.remote.api.RecycleApi
import com.garderex.userapp.data.remote.api.RecycleApiImpl
import com.garderex.userapp.data.remote.api.SettingsApi
import com.garderex.userapp.data.remote.api.SettingsApiImpl
import com.garderex.userapp.data.remote.api.SvipPurchaseApiImpl
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.remote.api.UploadApiImpl
import com.garderex.userapp.data.remote.api.UserApi
import com.garderex.userapp.data.remote.api.UserApiImpl
import com.garderex.userapp.data.remote.api.UserLiveActivityApi
import com.garderex.userapp.data.remote.api.VipLevelApiImpl
import com.garderex.userapp.data.remote.api.VoucherApi
import com.garderex.userapp.data.remote.api.VoucherApiImpl
import com.garderex.userapp.data.remote.api.WalletApi
import com.garderex.userapp.data.remote.api.WalletApiImpl
import com.garderex.userapp.data.remote.api.WithdrawApi
import com.garderex.userapp.data.remote.api.WithdrawApiImpl
import com.garderex.userapp.data.remote.api.YikePaymentApi
import com.garderex.userapp.data.remote.api.YikePaymentApiImpl
import com.garderex.userapp.data.repository.AbacusRepositoryImpl
import com.garderex.userapp.data.repository.AccumulateGoldRepositoryImpl
import com.garderex.userapp.data.repository.ArticleRepositoryImpl
import com.garderex.userapp.data.repository.AuthRepositoryImpl
import com.garderex.userapp.data.repository.AutoTradeRepositoryImpl
import com.garderex.userapp.data.repository.AutomatedRepositoryImpl
import com.garderex.userapp.data.repository.BeiMallRepositoryImpl
import com.garderex.userapp.data.repository.CartRepositoryImpl
import com.garderex.userapp.data.repository.CouponRepositoryImpl
import com.garderex.userapp.data.repository.CustomFactoryRepositoryImpl
import com.garderex.userapp.data.repository.CustomerBusinessRepositoryImpl
import com.garderex.userapp.data.repository.DepositRepositoryImpl
import com.garderex.userapp.data.repository.ESignRepositoryImpl
import com.garderex.userapp.data.repository.FlashSaleRepositoryImpl
import com.garderex.userapp.data.repository.GoldBarCartRepositoryImpl
import com.garderex.userapp.data.repository.GoldBarOrderListRepositoryImpl
import com.garderex.userapp.data.repository.GoldBarOrderRepositoryImpl
import com.garderex.userapp.data.repository.GoldBarPayRepositoryImpl
import com.garderex.userapp.data.repository.GoldBarTransferPayRepositoryImpl
import com.garderex.userapp.data.repository.GoldPriceRepositoryImpl
import com.garderex.userapp.data.repository.GoldQuoteRepositoryImpl
import com.garderex.userapp.data.repository.GroupBuyRepositoryImpl
import com.garderex.userapp.data.repository.GroupBuyV1RepositoryImpl
import com.garderex.userapp.data.repository.HomeRepositoryImpl
import com.garderex.userapp.data.repository.IdentityVerificationRepositoryImpl
import com.garderex.userapp.data.repository.ImsCustomerServiceRepository
import com.garderex.userapp.data.repository.ImsGroupChatRepository
import com.garderex.userapp.data.repository.ImsSettingsRepository
import com.garderex.userapp.data.repository.InstantGoldOrdersRepositoryImpl
import com.garderex.userapp.data.repository.IntegralDeductionRepositoryImpl
import com.garderex.userapp.data.repository.JoinUsRepositoryImpl
import com.garderex.userapp.data.repository.LegacyCustomerRepositoryImpl
import com.garderex.userapp.data.repository.LiveProductCommerceRepositoryImpl
import com.garderex.userapp.data.repository.LiveRoomRepositoryImpl
import com.garderex.userapp.data.repository.LocalContentSafetyRepository
import com.garderex.userapp.data.repository.LockPriceRepositoryImpl
import com.garderex.userapp.data.repository.MembershipRepositoryImpl
import com.garderex.userapp.data.repository.MessageAuditRepositoryImpl
import com.garderex.userapp.data.repository.MessageNoticeRepositoryImpl
import com.garderex.userapp.data.repository.OrderCenterRepositoryImpl
import com.garderex.userapp.data.repository.OrderRepositoryImpl
import com.garderex.userapp.data.repository.PaymentSceneRepositoryImpl
import com.garderex.userapp.data.repository.ProductRepositoryImpl
import com.garderex.userapp.data.repository.RankingRepositoryImpl
import com.garderex.userapp.data.repository.RecycleRepositoryImpl
import com.garderex.userapp.data.repository.SessionExpiredHandler
import com.garderex.userapp.data.repository.SessionTokenStore
import com.garderex.userapp.data.repository.SettingsRepositoryImpl
import com.garderex.userapp.data.repository.ShipmentTrackingRepository
import com.garderex.userapp.data.repository.SvipPurchaseRepositoryImpl
import com.garderex.userapp.data.repository.UserRepositoryImpl
import com.garderex.userapp.data.repository.VipLevelRepositoryImpl
import com.garderex.userapp.data.repository.VoucherRepositoryImpl
import com.garderex.userapp.data.repository.WalletRepositoryImpl
import com.garderex.userapp.data.repository.WithdrawRepositoryImpl
import com.garderex.userapp.data.repository.YikePaymentRepositoryImpl
import com.garderex.userapp.domain.repository.AbacusRepository
import com.garderex.userapp.domain.repository.AccumulateGoldRepository
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.AutoTradeRepository
import com.garderex.userapp.domain.repository.AutomatedRepository
import com.garderex.userapp.domain.repository.BeiMallRepository
import com.garderex.userapp.domain.repository.CartRepository
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import com.garderex.userapp.domain.repository.CouponRepository
import com.garderex.userapp.domain.repository.CustomFactoryRepository
import com.garderex.userapp.domain.repository.CustomerBusinessRepository
import com.garderex.userapp.domain.repository.CustomerServiceRepository
import com.garderex.userapp.domain.repository.DepositRepository
import com.garderex.userapp.domain.repository.ESignRepository
import com.garderex.userapp.domain.repository.FlashSaleRepository
import com.garderex.userapp.domain.repository.GoldBarCartRepository
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.domain.repository.GoldBarOrderRepository
import com.garderex.userapp.domain.repository.GoldBarPayRepository
import com.garderex.userapp.domain.repository.GoldBarTransferPayRepository
import com.garderex.userapp.domain.repository.GoldPriceRepository
import com.garderex.userapp.domain.repository.GoldQuoteRepository
import com.garderex.userapp.domain.repository.GroupBuyRepository
import com.garderex.userapp.domain.repository.GroupBuyV1Repository
import com.garderex.userapp.domain.repository.GroupChatRepository
import com.garderex.userapp.domain.repository.HomeRepository
import com.garderex.userapp.domain.repository.IdentityVerificationRepository
import com.garderex.userapp.domain.repository.InstantGoldOrdersRepository
import com.garderex.userapp.domain.repository.IntegralDeductionRepository
import com.garderex.userapp.domain.repository.JoinUsRepository
import com.garderex.userapp.domain.repository.LegacyCustomerRepository
import com.garderex.userapp.domain.repository.LiveChatWebSocket
import com.garderex.userapp.domain.repository.LiveProductCommerceRepository
import com.garderex.userapp.domain.repository.LiveRoomRepository
import com.garderex.userapp.domain.repository.LockPriceRepository
import com.garderex.userapp.domain.repository.MembershipRepository
import com.garderex.userapp.domain.repository.MessageAuditRepository
import com.garderex.userapp.domain.repository.MessageNoticeRepository
import com.garderex.userapp.domain.repository.OrderCenterRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.ProductRepository
import com.garderex.userapp.domain.repository.RankingRepository
import com.garderex.userapp.domain.repository.RecycleRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.SvipPurchaseRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.VipLevelRepository
import com.garderex.userapp.domain.repository.VoucherRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.WithdrawRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.domain.usecase.AddressCrudUseCase
import com.garderex.userapp.domain.usecase.FetchSvipStatusUseCase
import com.garderex.userapp.domain.usecase.GetLiveRoomListUseCase
import com.garderex.userapp.domain.usecase.GetLiveSessionUseCase
import com.garderex.userapp.domain.usecase.GetMetalPricesUseCase
import com.garderex.userapp.domain.usecase.GetProductDetailUseCase
import com.garderex.userapp.domain.usecase.GetRoomDetailUseCase
import com.garderex.userapp.domain.usecase.GetRoomGoodsUseCase
import com.garderex.userapp.domain.usecase.GetRoomNeighborsUseCase
import com.garderex.userapp.domain.usecase.GetShareInfoUseCase
import com.garderex.userapp.domain.usecase.GoldBarInstantPayUseCase
import com.garderex.userapp.domain.usecase.LoginUseCase
import com.garderex.userapp.domain.usecase.PayOrderUseCase
import com.garderex.userapp.domain.usecase.RealNameVerifyUseCase
import com.garderex.userapp.domain.usecase.SearchProductsUseCase
import com.garderex.userapp.domain.usecase.SendLikeUseCase
import com.garderex.userapp.domain.usecase.UpdateProfileUseCase
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCoordinator
import com.garderex.userapp.feature.message.MessageUnreadCoordinator
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 手动 DI 容器，统一持有 Repository、Database、Telemetry 等长生命周期依赖。
 */
class SharedModule(
    driverFactory: DatabaseDriverFactory,
    val dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    imClient: ImClient? = null,
    secureTokenStorage: SecureTokenStorage,
    val keyValueStorage: KeyValueStorage,
    fileCacheBackend: FileCacheBackend,
    private val enableNetworkBodyLogging: Boolean = false,
    private val isProduction: Boolean = false,
    private val appApiVersion: String,
    /**
     * IMS 用户端渠道标识，默认 kmp_android。
     */
    private val imsChannel: String = "kmp_android",
) {
    /**
     * Keeps the constructor's optional IM client under a separate name, because the public
     * imClient property below has the same name as the parameter; that is also why other
     * initializers write this.imClient to reach the non-null property.
     */
    private val injectedImClient: ImClient? = imClient

    /**
     * The base URL and access token are passed as lambdas rather than values, so ImsApi is not
     * tied to the root or token that existed when this lazy first ran; after switchBusinessServer
     * or a token change it can read the new ones.
     */
    val imsApi: ImsApi by lazy {
        ImsApi(
            baseUrlProvider = { ApiConfig.imsRoot },
            accessTokenProvider = { tokenStore.accessToken() },
            channel = imsChannel,
        )
    }
    /**
     * Uses the injected client when one was given; otherwise builds an ImsImClient whose outbox
     * lives in the app database, so the first read here also opens the database if it is not open
     * yet.
     */
    val imClient: ImClient by lazy {
        injectedImClient
            ?: ImsImClient(
                api = imsApi,
                outboxStore = ImsOutboxDao(database, dispatchers),
            )
    }
    /**
     * this.imClient selects the lazy property rather than the nullable constructor parameter of
     * the same name. The hours lambda builds a new ConsultationHoursLoader bound to this module on
     * every invocation.
     */
    val customerServiceRepository: CustomerServiceRepository by lazy {
        ImsCustomerServiceRepository(
            ims = this.imClient,
            hours = { ConsultationHoursLoader(this)() },
        )
    }

    /**
     * Wraps the platform file cache backend and runs with the shared dispatchers.
     */
    val fileCache: FileCacheManager by lazy {
        FileCacheManager(
            backend = fileCacheBackend,
            dispatchers = dispatchers,
        )
    }
    /**
     * Kept internal to this module; it is backed by the same key-value storage as telemetry and
     * content safety.
     */
    internal val pendingLiveMallPaymentStore: PendingLiveMallPaymentStore by lazy {
        PendingLiveMallPaymentStore(storage = keyValueStorage)
    }
    /**
     * Telemetry is recorded locally into key-value storage and wrapped by SafeTelemetryClient.
     * Redaction is switched on only when isProduction is true, so non-production builds keep
     * unredacted data.
     */
    val telemetry: TelemetryClient by lazy {
        SafeTelemetryClient(
            delegate = LocalTelemetryClient(
                storage = keyValueStorage,
                redactSensitiveData = isProduction,
            ),
        )
    }
    /**
     * Opens the database through DatabaseProvider the first time any DAO, the IMS outbox or
     * switchBusinessServer reads it.
     */
    val database: AppDatabase by lazy {
        DatabaseProvider(driverFactory).database
    }
    /**
     * The SupervisorJob keeps one failing child, such as the live-login collector, from cancelling
     * the others that share this scope, such as the token store and the coordinators. Work runs on
     * the default dispatcher.
     */
    private val appScope = CoroutineScope(SupervisorJob() + dispatchers.default)

    /** 共享的会话存储。 */
    val sessionDao: SessionDao by lazy {
        // One SessionDao serves the token store, the coordinators, the wallet and auto-trade
        // repositories, and switchBusinessServer. Every flow of session changes in this module
        // comes from its observeSession().
        SessionDao(
            database = database,
            dispatchers = dispatchers,
            secureTokenStorage = secureTokenStorage,
        )
    }
    /**
     * Created eagerly, not lazily, because authEvents below is a plain val that reads it during
     * construction; plain initializers run top to bottom, so this line must stay above authEvents.
     */
    private val authEventBus = AuthEventBus()

    /** 全局认证事件流。 */
    val authEvents: SharedFlow<AuthEvent> = authEventBus.events

    /**
     * Shares the same tokenStore and event bus as the rest of the module. It is handed to
     * createHttpClient, so it is built when httpClient is first read.
     */
    private val sessionExpiredHandler by lazy {
        SessionExpiredHandler(
            sessionDao = sessionDao,
            eventBus = authEventBus,
            dispatchers = dispatchers,
            tokenStore = tokenStore,
        )
    }

    /**
     * 共享缓存当前 access token。
     */
    private val tokenStore by lazy {
        // This one instance is read by httpClient, ImsApi, the auth repositories, uploadUserAvatar
        // and the owner lambdas, so a token change made through it is seen by all of them. It is
        // started from the init block.
        SessionTokenStore(sessionDao = sessionDao)
    }
    /**
     * Collects the shared session flow in appScope and depends on the group chat repository.
     * Building it here does not start it; startImSession does.
     */
    val imSessionCoordinator: ImSessionCoordinator by lazy {
        ImSessionCoordinator(
            imClient = this.imClient,
            sessions = sessionDao.observeSession(),
            groupChatRepository = groupChatRepository,
            scope = appScope,
        )
    }
    /**
     * Pairs the message notice repository with the session flow and runs in appScope. Like the IM
     * coordinator, it is inert until startImSession calls start().
     */
    val messageUnreadCoordinator: MessageUnreadCoordinator by lazy {
        MessageUnreadCoordinator(
            repository = messageNoticeRepository,
            sessionFlow = sessionDao.observeSession(),
            appScope = appScope,
        )
    }
    /**
     * Reading the two coordinators here is what first builds them, and with them the IM client,
     * the database, the group chat repository and the message notice repository. Nothing runs
     * until a caller invokes this method.
     */
    fun startImSession() {
        imSessionCoordinator.start()
        messageUnreadCoordinator.start()
    }
    /**
     * The live login that follows app login: each account that signs in exchanges its app token
     * for a live session (login/eb), unless the environment skips it (skipLiveLoginOnLogin).
     */
    fun startLiveLogin() {
        // The collector maps each session to its userId and drops repeats. For example, emissions
        // of A, A, null, B call getLiveSession for A once, skip the repeat and the null, then call
        // it for B. skipLiveLoginOnLogin is read on each change, not once. Each call to
        // startLiveLogin launches another collector, so it should be called once.
        appScope.launch {
            sessionDao.observeSession().map { it?.userId }.distinctUntilChanged().collect { userId ->
                if (userId != null && !ApiConfig.skipLiveLoginOnLogin) liveRoomRepository.getLiveSession()
            }
        }
    }
    /**
     * Reads usage data through its own AppUsageApi on the shared HttpClient. authRepository()
     * gives it a fresh AuthRepositoryImpl that works on the shared session DAO and token store.
     */
    val appUsageTracker: AppUsageTracker by lazy {
        AppUsageTracker(
            api = AppUsageApi(httpClient),
            storage = keyValueStorage,
            auth = authRepository(),
        )
    }
    /**
     * The main HttpClient, used by every REST API in this module. The token store provides
     * credentials and the session-expired handler reacts to expiry. Body logging is off unless the
     * constructor flag enables it, and telemetry is passed in.
     */
    val httpClient: HttpClient by lazy {
        createHttpClient(
            tokenStore = tokenStore,
            sessionExpiredHandler = sessionExpiredHandler,
            enableNetworkBodyLogging = enableNetworkBodyLogging,
            telemetry = telemetry,
            appApiVersion = appApiVersion,
        )
    }
    /**
     * Private; it is reached only through authRepository(), so every AuthRepositoryImpl instance
     * shares this one API object.
     */
    private val authApi: AuthApi by lazy {
        AuthApiImpl(client = httpClient)
    }
    /**
     * Gold prices come from the WebSocket quote client, not from HttpClient, so the first read
     * also builds goldQuoteWsClient.
     */
    val goldPriceRepository: GoldPriceRepository by lazy {
        GoldPriceRepositoryImpl(
            quoteClient = goldQuoteWsClient,
            dispatchers = dispatchers,
        )
    }
    /**
     * Declared as the interface, but switchBusinessServer casts it back to
     * MembershipRepositoryImpl to clear its local state, so swapping in another implementation
     * would silently skip that step.
     */
    val membershipRepository: MembershipRepository by lazy {
        MembershipRepositoryImpl(
            membershipApi = MembershipApiImpl(client = httpClient),
            dispatchers = dispatchers,
        )
    }
    /**
     * Each of these repositories builds its own API implementation inline over the shared
     * HttpClient.
     */
    val vipLevelRepository: VipLevelRepository by lazy {
        VipLevelRepositoryImpl(
            api = VipLevelApiImpl(client = httpClient),
            dispatchers = dispatchers,
        )
    }
    private val svipPurchaseRepository: SvipPurchaseRepository by lazy {
        SvipPurchaseRepositoryImpl(
            api = SvipPurchaseApiImpl(client = httpClient),
            dispatchers = dispatchers,
        )
    }
    /**
     * Local product table. switchBusinessServer deletes its rows directly through productQueries
     * rather than through this DAO.
     */
    private val productDao: ProductDao by lazy {
        ProductDao(database, dispatchers)
    }
    private val productApi: ProductApi by lazy { ProductApiImpl(client = httpClient) }
    /**
     * The property and the function below return the same lazy instance, so callers using either
     * form share one repository and its cache.
     */
    val productRepository: ProductRepository by lazy {
        ProductRepositoryImpl(productApi = productApi, productDao = productDao, dispatchers = dispatchers)
    }
    fun productRepository(): ProductRepository = productRepository
    private val beiMallApi: BeiMallApi by lazy { BeiMallApiImpl(client = httpClient) }
    val beiMallRepository: BeiMallRepository by lazy { BeiMallRepositoryImpl(api = beiMallApi) }
    fun beiMallRepository(): BeiMallRepository = beiMallRepository

    /**
     * Cart rows are cached locally; switchBusinessServer clears them through cartQueries.
     */
    private val cartDao: CartDao by lazy { CartDao(database, dispatchers) }
    /**
     * The cart API also receives appApiVersion, the same value the HttpClient is built with.
     */
    private val cartApi: CartApi by lazy { CartApiImpl(client = httpClient, appApiVersion = appApiVersion) }
    val cartRepository: CartRepository by lazy {
        CartRepositoryImpl(cartApi = cartApi, cartDao = cartDao, dispatchers = dispatchers)
    }
    fun cartRepository(): CartRepository = cartRepository

    /**
     * Public, but OrderRepositoryImpl below is built without it. The order history table is
     * cleared by switchBusinessServer through orderHistoryQueries.
     */
    val orderDao: OrderDao by lazy { OrderDao(database, dispatchers) }
    /**
     * orderApi is shared by orderRepository and orderCenterRepository.
     */
    private val orderApi: OrderApi by lazy { OrderApiImpl(client = httpClient, appApiVersion = appApiVersion) }
    val orderRepository: OrderRepository by lazy {
        OrderRepositoryImpl(orderApi = orderApi, dispatchers = dispatchers)
    }
    fun orderRepository(): OrderRepository = orderRepository
    /** 物流轨迹远程数据源 */
    val shipmentTracking: ShipmentTrackingRepository by lazy {
        ShipmentTrackingRepository(client = httpClient)
    }
    /**
     * Composes the three shared repositories, so live-room shopping reads and writes the same
     * product cache, cart and orders as the rest of the app.
     */
    val liveProductCommerceRepository: LiveProductCommerceRepository by lazy {
        LiveProductCommerceRepositoryImpl(
            productRepository = productRepository,
            cartRepository = cartRepository,
            orderRepository = orderRepository,
        )
    }
    fun liveProductCommerceRepository(): LiveProductCommerceRepository = liveProductCommerceRepository
    /**
     * A new use case is built per call because the caller supplies the platform AlipayPayment. The
     * order repository inside it is the shared one.
     */
    fun payOrderUseCase(alipayPayment: AlipayPayment): PayOrderUseCase =
        PayOrderUseCase(orderRepository = orderRepository, alipayPayment = alipayPayment)
    /**
     * Use-case factories like these return a new lightweight object per call over the shared
     * repository.
     */
    fun searchProductsUseCase(): SearchProductsUseCase =
        SearchProductsUseCase(repository = productRepository)
    fun getProductDetailUseCase(): GetProductDetailUseCase =
        GetProductDetailUseCase(repository = productRepository)
    /**
     * Coupon API over the shared HttpClient.
     */
    private val couponApi: CouponApi by lazy {
        CouponApiImpl(client = httpClient)
    }
    val couponRepository: CouponRepository by lazy {
        CouponRepositoryImpl(api = couponApi, dispatchers = dispatchers)
    }
    fun couponRepository(): CouponRepository = couponRepository
    private val integralDeductionApi: IntegralDeductionApi by lazy {
        IntegralDeductionApiImpl(client = httpClient)
    }
    /**
     * miniProgramConfigApi is declared further down. That works because this lazy body runs only
     * on first use, after the constructor has set up every delegate.
     */
    val integralDeductionRepository: IntegralDeductionRepository by lazy {
        IntegralDeductionRepositoryImpl(
            previewApi = integralDeductionApi,
            configApi = miniProgramConfigApi,
            dispatchers = dispatchers,
        )
    }
    fun integralDeductionRepository(): IntegralDeductionRepository = integralDeductionRepository
    /**
     * Returns a new AuthRepositoryImpl on every call. All its state lives in the shared authApi,
     * sessionDao and tokenStore, so separate instances stay consistent. onLogout reads
     * liveRoomRepository only when logout runs. This matters because liveRoomRepository itself
     * calls authRepository() while it is being built; reading it eagerly here would recurse into a
     * lazy that is still initializing.
     */
    fun authRepository(): AuthRepository =
        AuthRepositoryImpl(
            authApi = authApi,
            sessionDao = sessionDao,
            dispatchers = dispatchers,
            tokenStore = tokenStore,
            onLogout = {
                // 清理直播间的会话状态。
                liveRoomRepository.clearSession()
            },
        )
    /**
     * Each LoginUseCase gets its own AuthRepositoryImpl over the shared session state.
     */
    fun loginUseCase(): LoginUseCase = LoginUseCase(repository = authRepository())
    /**
     * Live-room REST service over the shared HttpClient.
     */
    private val liveApiService: LiveApiService by lazy {
        LiveApiService(client = httpClient)
    }
    /**
     * Receives its own AuthRepositoryImpl plus a separate UserLiveActivityApi. startLiveLogin
     * calls getLiveSession on this repository, and every AuthRepositoryImpl's logout calls
     * clearSession on it.
     */
    val liveRoomRepository: LiveRoomRepository by lazy {
        LiveRoomRepositoryImpl(
            api = liveApiService,
            authRepository = authRepository(),
            dispatchers = dispatchers,
            activityApi = UserLiveActivityApi(client = httpClient),
        )
    }
    /**
     * Both forms of access return the same lazy instance.
     */
    fun liveRoomRepository(): LiveRoomRepository = liveRoomRepository
    /**
     * Live-room use cases share the one liveRoomRepository.
     */
    fun getLiveSessionUseCase(): GetLiveSessionUseCase =
        GetLiveSessionUseCase(repository = liveRoomRepository)
    fun getLiveRoomListUseCase(): GetLiveRoomListUseCase =
        GetLiveRoomListUseCase(repository = liveRoomRepository)
    /**
     * A WebSocket-capable client built once and shared by every LiveChatWebSocket; it is separate
     * from the one goldQuoteWsClient builds.
     */
    private val liveWebSocketHttpClient: HttpClient by lazy {
        createWebSocketClient()
    }
    /**
     * Returns a new socket wrapper per call, so each chat screen owns its own connection object
     * while sharing the underlying client.
     */
    fun createLiveChatWebSocket(): LiveChatWebSocket = LiveChatWebSocketImpl(
        httpClient = liveWebSocketHttpClient,
        dispatchers = dispatchers,
    )
    /**
     * These room use cases are built fresh per call over the same live-room repository.
     */
    fun getRoomDetailUseCase(): GetRoomDetailUseCase =
        GetRoomDetailUseCase(repo = liveRoomRepository)
    fun getRoomGoodsUseCase(): GetRoomGoodsUseCase =
        GetRoomGoodsUseCase(repo = liveRoomRepository)
    fun getRoomNeighborsUseCase(): GetRoomNeighborsUseCase =
        GetRoomNeighborsUseCase(repo = liveRoomRepository)
    fun getMetalPricesUseCase(): GetMetalPricesUseCase =
        GetMetalPricesUseCase(repo = liveRoomRepository)
    fun getShareInfoUseCase(): GetShareInfoUseCase =
        GetShareInfoUseCase(repo = liveRoomRepository)
    fun sendLikeUseCase(): SendLikeUseCase =
        SendLikeUseCase(repo = liveRoomRepository)
    /**
     * The flash sale and group buy repositories each build their API inline.
     */
    val flashSaleRepository: FlashSaleRepository by lazy {
        FlashSaleRepositoryImpl(api = FlashSaleApiImpl(client = httpClient), dispatchers = dispatchers)
    }
    fun flashSaleRepository(): FlashSaleRepository = flashSaleRepository
    val groupBuyRepository: GroupBuyRepository by lazy {
        GroupBuyRepositoryImpl(api = GroupBuyApiImpl(client = httpClient), dispatchers = dispatchers)
    }
    fun groupBuyRepository(): GroupBuyRepository = groupBuyRepository
    /**
     * Unlike its neighbours, the V1 group buy repository takes the HttpClient directly, with no
     * API object or dispatchers.
     */
    val groupBuyV1Repository: GroupBuyV1Repository by lazy {
        GroupBuyV1RepositoryImpl(client = httpClient)
    }
    /**
     * Lock-price orders are cached locally; switchBusinessServer clears server data through
     * lockPriceOrderQueries.
     */
    val lockPriceDao: LockPriceDao by lazy { LockPriceDao(database, dispatchers) }
    val lockPriceApi: LockPriceApiImpl by lazy { LockPriceApiImpl(client = httpClient) }
    val lockPriceRepository: LockPriceRepository by lazy {
        LockPriceRepositoryImpl(api = lockPriceApi, dao = lockPriceDao, dispatchers = dispatchers)
    }
    fun lockPriceRepository(): LockPriceRepository = lockPriceRepository
    /**
     * One gold bar order API serves both goldBarOrderRepository and goldBarPayRepository.
     */
    private val goldBarOrderApi: GoldBarOrderApi by lazy {
        GoldBarOrderApiImpl(client = httpClient)
    }
    val goldBarOrderRepository: GoldBarOrderRepository by lazy {
        GoldBarOrderRepositoryImpl(
            api = goldBarOrderApi,
            dispatchers = dispatchers,
        )
    }
    fun goldBarOrderRepository(): GoldBarOrderRepository = goldBarOrderRepository
    /**
     * The voucher repository also uses the shared config and upload APIs, both declared further
     * down and resolved on first use.
     */
    val voucherApi: VoucherApi by lazy { VoucherApiImpl(client = httpClient) }
    val voucherRepository: VoucherRepository by lazy {
        VoucherRepositoryImpl(api = voucherApi, configApi = miniProgramConfigApi, uploadApi = uploadApi, dispatchers = dispatchers)
    }
    fun voucherRepository(): VoucherRepository = voucherRepository

    /**
     * Init blocks and plain initializers run in textual order, so appScope already exists here.
     * The tokenStore, sessionDao and database delegates are also declared above. The launched
     * coroutine may run before the constructor finishes, so every lazy delegate it reaches must be
     * declared above this block.
     */
    init {
        /*
         * Start the token store within the app scope.
         */
        appScope.launch {
            // Passes appScope down so whatever the token store launches is tied to the module's
            // lifetime rather than this one-off coroutine.
            tokenStore.start(appScope)
        }
    }
    /**
     * Reuses goldBarOrderApi, so payment and order calls go through the same API object.
     */
    val goldBarPayRepository: GoldBarPayRepository by lazy {
        GoldBarPayRepositoryImpl(
            api = goldBarOrderApi,
            dispatchers = dispatchers,
        )
    }
    fun goldBarPayRepository(): GoldBarPayRepository = goldBarPayRepository
    /**
     * Built per call because the caller supplies the AlipayPayment instance.
     */
    fun goldBarInstantPayUseCase(alipayPayment: AlipayPayment): GoldBarInstantPayUseCase =
        GoldBarInstantPayUseCase(goldBarPayRepository, alipayPayment)
    /**
     * The payment scene and Yike payment repositories are built once and passed into
     * walletRepository below.
     */
    val walletApi: WalletApi by lazy { WalletApiImpl(client = httpClient) }
    val paymentSceneApi: PaymentSceneApi by lazy { PaymentSceneApiImpl(client = httpClient) }
    val paymentSceneRepository: PaymentSceneRepository by lazy { PaymentSceneRepositoryImpl(api = paymentSceneApi, dispatchers = dispatchers) }
    val yikePaymentApi: YikePaymentApi by lazy { YikePaymentApiImpl(client = httpClient) }
    val yikePaymentRepository: YikePaymentRepository by lazy { YikePaymentRepositoryImpl(api = yikePaymentApi, dispatchers = dispatchers) }
    /**
     * The wallet is the widest consumer here: user API, session DAO, config API, upload API and
     * two payment repositories. Several of these are declared later; all resolve when
     * walletRepository is first read.
     */
    val walletRepository: WalletRepository by lazy {
        WalletRepositoryImpl(
            api = walletApi,
            userApi = userApi,
            sessionDao = sessionDao,
            configApi = miniProgramConfigApi,
            uploadApi = uploadApi,
            paymentSceneRepository = paymentSceneRepository,
            yikePaymentRepository = yikePaymentRepository,
            dispatchers = dispatchers,
        )
    }
    fun walletRepository(): WalletRepository = walletRepository
    /**
     * E-sign API and repository over the shared HttpClient.
     */
    val eSignApi: ESignApi by lazy {
        ESignApiImpl(client = httpClient)
    }
    val eSignRepository: ESignRepository by lazy {
        ESignRepositoryImpl(
            api = eSignApi,
            dispatchers = dispatchers,
        )
    }
    fun eSignRepository(): ESignRepository = eSignRepository
    /**
     * The accumulate-gold API is private; only its repository is exposed.
     */
    private val accumulateGoldApi: AccumulateGoldApi by lazy { AccumulateGoldApiImpl(client = httpClient) }
    val accumulateGoldRepository: AccumulateGoldRepository by lazy {
        AccumulateGoldRepositoryImpl(api = accumulateGoldApi, dispatchers = dispatchers)
    }
    fun accumulateGoldRepository(): AccumulateGoldRepository = accumulateGoldRepository
    val autoTradeApi: AutoTradeApi by lazy { AutoTradeApiImpl(client = httpClient) }
    /**
     * The auto-trade repository also reads the shared session DAO.
     */
    val autoTradeRepository: AutoTradeRepository by lazy {
        AutoTradeRepositoryImpl(api = autoTradeApi, sessionDao = sessionDao, dispatchers = dispatchers)
    }
    fun autoTradeRepository(): AutoTradeRepository = autoTradeRepository
    /**
     * One message audit API feeds both the audit repository and the notice repository.
     */
    private val messageAuditApi: MessageAuditApi by lazy { MessageAuditApiImpl(client = httpClient) }
    val messageAuditRepository: MessageAuditRepository by lazy {
        MessageAuditRepositoryImpl(api = messageAuditApi, dispatchers = dispatchers)
    }
    fun messageAuditRepository(): MessageAuditRepository = messageAuditRepository
    /**
     * This repository is what messageUnreadCoordinator polls or observes through.
     */
    val messageNoticeRepository: MessageNoticeRepository by lazy {
        MessageNoticeRepositoryImpl(api = messageAuditApi, dispatchers = dispatchers)
    }
    fun messageNoticeRepository(): MessageNoticeRepository = messageNoticeRepository
    /**
     * The deposit repository shares the common upload API.
     */
    val depositApi: DepositApi by lazy { DepositApiImpl(client = httpClient) }
    val depositRepository: DepositRepository by lazy {
        DepositRepositoryImpl(api = depositApi, uploadApi = uploadApi, dispatchers = dispatchers)
    }
    fun depositRepository(): DepositRepository = depositRepository
    /**
     * Withdraw API and repository over the shared HttpClient.
     */
    val withdrawApi: WithdrawApi by lazy { WithdrawApiImpl(client = httpClient) }
    val withdrawRepository: WithdrawRepository by lazy {
        WithdrawRepositoryImpl(api = withdrawApi, dispatchers = dispatchers)
    }
    fun withdrawRepository(): WithdrawRepository = withdrawRepository
    val recycleApi: RecycleApi by lazy { RecycleApiImpl(client = httpClient) }
    /**
     * Recycle pricing depends on goldPriceRepository, so its first use also builds the WebSocket
     * quote client.
     */
    val recycleRepository: RecycleRepository by lazy {
        RecycleRepositoryImpl(api = recycleApi, goldPriceRepository = goldPriceRepository, dispatchers = dispatchers)
    }
    fun recycleRepository(): RecycleRepository = recycleRepository
    /**
     * Private; shared by userRepository and walletRepository.
     */
    private val userApi: UserApi by lazy { UserApiImpl(client = httpClient) }
    val userRepository: UserRepository by lazy {
        UserRepositoryImpl(userApi = userApi, dispatchers = dispatchers)
    }
    fun userRepository(): UserRepository = userRepository
    private val identityVerificationApi: IdentityVerificationApiImpl by lazy {
        IdentityVerificationApiImpl(client = httpClient)
    }
    /**
     * Gets its own UploadApiImpl on the same HttpClient rather than the shared uploadApi instance.
     */
    val identityVerificationRepository: IdentityVerificationRepository by lazy {
        IdentityVerificationRepositoryImpl(
            api = identityVerificationApi,
            uploadApi = UploadApiImpl(client = httpClient),
            dispatchers = dispatchers,
        )
    }
    fun identityVerificationRepository(): IdentityVerificationRepository = identityVerificationRepository
    /**
     * Profile, address and real-name use cases all wrap the shared userRepository; the SVIP status
     * use case wraps membershipRepository.
     */
    fun updateProfileUseCase(): UpdateProfileUseCase = UpdateProfileUseCase(repository = userRepository)
    fun addressCrudUseCase(): AddressCrudUseCase = AddressCrudUseCase(repository = userRepository)
    fun realNameVerifyUseCase(): RealNameVerifyUseCase = RealNameVerifyUseCase(repository = userRepository)
    fun fetchSvipStatusUseCase(): FetchSvipStatusUseCase = FetchSvipStatusUseCase(repository = membershipRepository)
    fun svipPurchaseRepository(): SvipPurchaseRepository = svipPurchaseRepository
    private val homeApi: HomeApi by lazy { HomeApiImpl(client = httpClient) }
    /**
     * Home API is private; repository exposed as both property and function.
     */
    val homeRepository: HomeRepository by lazy { HomeRepositoryImpl(api = homeApi, dispatchers = dispatchers) }
    fun homeRepository(): HomeRepository = homeRepository
    /**
     * Written with fully qualified names; it talks to HttpClient directly, with no API object or
     * dispatchers.
     */
    val shoppingCatalogRepository: com.garderex.userapp.domain.repository.ShoppingCatalogRepository by lazy { com.garderex.userapp.data.repository.ShoppingCatalogRepositoryImpl(client = httpClient) }
    /**
     * The custom factory API receives appApiVersion as well.
     */
    private val customFactoryApi: CustomFactoryApi by lazy { CustomFactoryApiImpl(client = httpClient, appApiVersion = appApiVersion) }
    val customFactoryRepository: CustomFactoryRepository by lazy {
        CustomFactoryRepositoryImpl(api = customFactoryApi, uploadApi = uploadApi, dispatchers = dispatchers)
    }
    fun customFactoryRepository(): CustomFactoryRepository = customFactoryRepository
    private val orderCenterApi: OrderCenterApi by lazy { OrderCenterApiImpl(client = httpClient) }
    /**
     * Combines the order-center API with the shared orderApi used by orderRepository.
     */
    val orderCenterRepository: OrderCenterRepository by lazy {
        OrderCenterRepositoryImpl(
            orderCenterApi = orderCenterApi,
            orderApi = orderApi,
            dispatchers = dispatchers,
        )
    }
    fun orderCenterRepository(): OrderCenterRepository = orderCenterRepository
    /**
     * Internal passport API over the shared HttpClient.
     */
    internal val goldQuotePassportApi: GoldQuotePassportApi by lazy { GoldQuotePassportApiImpl(client = httpClient) }
    /**
     * Builds its own WebSocket client. The passport and identity lambdas create a new loader bound
     * to this module on each invocation, so they read current state. identityChanges maps the
     * shared session flow through SessionIdentityFlow and drops consecutive equal values, so
     * re-emitting the same session does not signal an identity change.
     */
    val goldQuoteWsClient: GoldQuoteWsClient by lazy {
        GoldQuoteWsClient(
            wsHttpClient = createWebSocketClient(),
            dispatchers = dispatchers,
            passportProvider = { GoldQuoteTokenLoader(this)() },
            goldQuoteApi = goldQuoteApi,
            identityProvider = { GoldQuoteIdentityLoader(this)() },
            identityChanges = SessionIdentityFlow(sessionDao.observeSession()).distinctUntilChanged(),
            keyValueStorage = keyValueStorage,
        )
    }
    /**
     * Returns a new MarketKlineApiImpl on each call, unlike the cached APIs around it.
     */
    fun marketKlineApi(): MarketKlineApi = MarketKlineApiImpl(client = httpClient)
    /**
     * Shared by goldQuoteWsClient and goldQuoteRepository.
     */
    private val goldQuoteApi: GoldQuoteApi by lazy { GoldQuoteApiImpl(client = httpClient) }
    val goldQuoteRepository: GoldQuoteRepository by lazy {
        // Also reads the shared config API.
        GoldQuoteRepositoryImpl(api = goldQuoteApi, dispatchers = dispatchers, configApi = miniProgramConfigApi)
    }
    fun goldQuoteRepository(): GoldQuoteRepository = goldQuoteRepository
    private val articleApi: ArticleApi by lazy { ArticleApiImpl(client = httpClient) }
    /**
     * Articles use the shared upload API.
     */
    val articleRepository: ArticleRepository by lazy { ArticleRepositoryImpl(api = articleApi, uploadApi = uploadApi, dispatchers = dispatchers) }
    fun articleRepository(): ArticleRepository = articleRepository
    /**
     * Content safety is decided locally from key-value storage and makes no network call.
     */
    val contentSafetyRepository: ContentSafetyRepository by lazy { LocalContentSafetyRepository(storage = keyValueStorage) }
    fun contentSafetyRepository(): ContentSafetyRepository = contentSafetyRepository

    /**
     * Ranking, abacus, automated and gold bar cart each follow the same pattern: private API,
     * shared lazy repository, and a function returning that same instance.
     */
    private val rankingApi: RankingApi by lazy { RankingApiImpl(client = httpClient) }
    val rankingRepository: RankingRepository by lazy { RankingRepositoryImpl(api = rankingApi, dispatchers = dispatchers) }
    fun rankingRepository(): RankingRepository = rankingRepository

    private val abacusApi: AbacusApi by lazy { AbacusApiImpl(client = httpClient) }
    val abacusRepository: AbacusRepository by lazy { AbacusRepositoryImpl(api = abacusApi, dispatchers = dispatchers) }
    fun abacusRepository(): AbacusRepository = abacusRepository

    private val automatedApi: AutomatedApi by lazy { AutomatedApiImpl(client = httpClient) }
    val automatedRepository: AutomatedRepository by lazy {
        AutomatedRepositoryImpl(api = automatedApi, dispatchers = dispatchers)
    }
    fun automatedRepository(): AutomatedRepository = automatedRepository
    private val goldBarCartApi: GoldBarCartApi by lazy { GoldBarCartApiImpl(client = httpClient) }
    val goldBarCartRepository: GoldBarCartRepository by lazy {
        GoldBarCartRepositoryImpl(api = goldBarCartApi, dispatchers = dispatchers)
    }
    fun goldBarCartRepository(): GoldBarCartRepository = goldBarCartRepository
    /**
     * Shared by the order list repository and the transfer pay repository.
     */
    private val goldBarOrderListApi: GoldBarOrderListApi by lazy { GoldBarOrderListApiImpl(client = httpClient) }
    /**
     * Builds a new coordinator per call. The wallet, quote, user, home and order-list repositories
     * are the shared instances; authRepository() is a fresh one over the shared session.
     */
    fun createMaterialTopUpCoordinator(): MaterialTopUpCoordinator = MaterialTopUpCoordinator(
        walletRepository = walletRepository(),
        goldQuoteWsClient = goldQuoteWsClient,
        goldQuoteRepository = goldQuoteRepository(),
        userRepository = userRepository(),
        homeRepository = homeRepository(),
        orderRepository = goldBarOrderListRepository(),
        authRepository = authRepository(),
    )
    val goldBarOrderListRepository: GoldBarOrderListRepository by lazy {
        GoldBarOrderListRepositoryImpl(api = goldBarOrderListApi, dispatchers = dispatchers)
    }
    fun goldBarOrderListRepository(): GoldBarOrderListRepository = goldBarOrderListRepository
    /**
     * Internal upload API shared by wallet, deposit, voucher, article, custom factory, join-us and
     * transfer pay.
     */
    internal val uploadApi: UploadApi by lazy { UploadApiImpl(client = httpClient) }
    /**
     * Runs on the IO dispatcher inside safeApiCall and returns the url field of the upload
     * response.
     */
    suspend fun uploadUserAvatar(image: PickedImage): ApiResult<String> =
        withContext(dispatchers.io) {
            safeApiCall {
                // Only checks that a token exists; the token itself is not used here. The
                // HttpClient behind uploadApi supplies credentials. With no token, the exception
                // is thrown before any request is sent.
                tokenStore.accessToken() ?: throw IllegalStateException("登录已失效，请重新登录")
                uploadApi.uploadImage(image.bytes, image.fileName, image.mimeType, 7, "user").url
            }
        }
    /**
     * Private, but exposed through miniProgramConfigApi() below. One instance is shared by
     * integral deduction, voucher, wallet, gold quote and transfer pay.
     */
    private val miniProgramConfigApi: MiniProgramConfigApi by lazy {
        MiniProgramConfigApiImpl(client = httpClient)
    }
    /** 金条转账收款仓库 */
    val goldBarTransferPayRepository: GoldBarTransferPayRepository by lazy {
        // Reads config, uploads through the shared upload API, and queries gold bar orders through
        // goldBarOrderListApi.
        GoldBarTransferPayRepositoryImpl(
            configApi = miniProgramConfigApi,
            uploadApi = uploadApi,
            orderApi = goldBarOrderListApi,
            dispatchers = dispatchers,
        )
    }
    fun goldBarTransferPayRepository(): GoldBarTransferPayRepository = goldBarTransferPayRepository
    fun miniProgramConfigApi(): MiniProgramConfigApi = miniProgramConfigApi

    /**
     * Built directly over the shared HttpClient, with no repository layer.
     */
    val checkoutShippingApi: CheckoutShippingApi by lazy {
        CheckoutShippingApi(client = httpClient)
    }

    private val joinUsApi: JoinUsApi by lazy { JoinUsApiImpl(client = httpClient) }
    /** 加盟提交仓库，复用主 HttpClient */
    val joinUsRepository: JoinUsRepository by lazy {
        JoinUsRepositoryImpl(
            api = joinUsApi,
            dispatchers = dispatchers,
            uploadApi = uploadApi,
        )
    }
    fun joinUsRepository(): JoinUsRepository = joinUsRepository
    /**
     * Settings API is private; it is only reached through the legacy repository.
     */
    private val settingsApi: SettingsApi by lazy { SettingsApiImpl(client = httpClient) }
    /**
     * The underlying settings implementation. It is wrapped by the IMS settings repository and
     * reused as the directory for legacyCustomerRepository.
     */
    private val legacySettingsRepository: SettingsRepository by lazy {
        SettingsRepositoryImpl(
            api = settingsApi,
            userRepository = userRepository,
            dispatchers = dispatchers,
        )
    }
    /**
     * The exposed settings repository decorates the legacy one with the resolved IM client.
     */
    val settingsRepository: SettingsRepository by lazy {
        ImsSettingsRepository(
            delegate = legacySettingsRepository,
            ims = this.imClient,
        )
    }
    /**
     * owner reads the current token on every call. With no token it yields an empty string instead
     * of null. The two repositories below use the same lambda.
     */
    val customerBusinessRepository: CustomerBusinessRepository by lazy {
        CustomerBusinessRepositoryImpl(
            client = httpClient,
            owner = { tokenStore.accessToken().orEmpty() },
        )
    }
    val instantGoldOrdersRepository: InstantGoldOrdersRepository by lazy {
        InstantGoldOrdersRepositoryImpl(
            client = httpClient,
            owner = { tokenStore.accessToken().orEmpty() },
        )
    }
    /**
     * Also reuses the legacy settings repository as its directory source.
     */
    val legacyCustomerRepository: LegacyCustomerRepository by lazy {
        LegacyCustomerRepositoryImpl(
            client = httpClient,
            directory = legacySettingsRepository,
            owner = { tokenStore.accessToken().orEmpty() },
        )
    }
    fun settingsRepository(): SettingsRepository = settingsRepository

    /**
     * The trailing lambda forwards each group avatar's bytes, file name and MIME type to
     * auditGroupAvatar. imSessionCoordinator also receives this repository.
     */
    val groupChatRepository: GroupChatRepository by lazy {
        ImsGroupChatRepository(api = imsApi, dispatchers = dispatchers) { bytes, fileName, mimeType ->
            auditGroupAvatar(bytes, fileName, mimeType)
        }
    }

    fun groupChatRepository(): GroupChatRepository = groupChatRepository

    /**
     * 切换业务服务器前清空账号相关内存会话与业务本地缓存，再持久化服务器选择。
     */
    suspend fun switchBusinessServer(environment: ApiEnvironment, customDomain: String?) {
        // Does nothing at all while runtime switching is disabled: no clearing and no event.
        if (!ApiConfig.runtimeSwitchAllowed.value) return
        // Trims spaces and trailing slashes, falling back to the environment's domain when no
        // custom domain is given. For example, " x/ " becomes "x".
        val newNormalized = customDomain?.trim()?.trimEnd('/')
            ?: environment.javaDomain.trimEnd('/')
        // Counts as unchanged only if the derived base URL, the environment and the stored custom
        // domain all match. A blank custom domain compares as null.
        val sameSelection = ApiConfig.baseUrl == "$newNormalized/api/front/" &&
            ApiConfig.current == environment &&
            ApiConfig.customDomain.value == customDomain?.trim()?.takeIf { it.isNotBlank() }
        // An unchanged selection returns early without clearing anything or emitting
        // onServerChanged.
        if (sameSelection) return
        // Marks the switch as in progress; the finally block ends it even if clearing throws.
        ApiConfig.beginBusinessServerSwitch()
        try {
            withContext(dispatchers.io) {
                // Clears the session first, then wipes product, cart, order history and lock-price
                // caches inside one transaction, so the four tables are cleared together or not at
                // all.
                sessionDao.clearSession()
                database.transaction {
                    database.productQueries.deleteAll()
                    database.cartQueries.clear()
                    database.orderHistoryQueries.clearServerCache()
                    database.lockPriceOrderQueries.clearServerCache()
                }
            }
            // Drops the in-memory token so HttpClient and the owner lambdas stop seeing the old
            // account; membership local state is cleared next.
            tokenStore.updateToken(null)
            (membershipRepository as? MembershipRepositoryImpl)?.clearLocalState()
            // Persist the selection only after stale tokens/cache are gone, so a failed
            // DB wipe cannot leave the app in "server switched, account still alive".
            ApiConfig.selectEnvironment(environment)
            // The custom domain is stored only when one was passed, and what is stored is the
            // normalized form.
            if (customDomain != null) {
                ApiConfig.setCustomDomain(newNormalized)
            }
        } finally {
            // Always ends the switch, whether the steps above succeeded or threw.
            ApiConfig.endBusinessServerSwitch()
        }
        // Reached only when every step completed; a thrown exception propagates and no
        // server-changed event is emitted.
        authEventBus.onServerChanged()
    }
}
