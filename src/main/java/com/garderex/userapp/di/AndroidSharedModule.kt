/*
 * Wires the Hilt graph around one SharedModule instance: the Android storage providers build it,
 * and every other provider hands out a member of it or the result of one of its factory calls.
 * SharedModule is therefore resolved first, and because it is a singleton, the repositories, DAOs,
 * database and HTTP client all come from that same instance. Providers marked @Singleton are
 * cached by Hilt, while unscoped ones such as the use cases, database and dispatchers read from
 * SharedModule again on every injection. Each payment use case receives its own new AlipayPayment
 * instance.
 */
package com.garderex.userapp.di

import android.content.Context

import com.garderex.userapp.core.database.DatabaseDriverFactory
import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.network.AppConfig
import com.garderex.userapp.core.network.AuthEvent
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AndroidSecureTokenStorage
import com.garderex.userapp.core.platform.SecureTokenStorage
import com.garderex.userapp.core.storage.AndroidFileCacheBackend
import com.garderex.userapp.core.storage.AndroidKeyValueStorage
import com.garderex.userapp.core.storage.FileCacheBackend
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.local.AppDatabase
import com.garderex.userapp.data.local.LockPriceDao
import com.garderex.userapp.data.local.OrderDao
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.AutoTradeRepository
import com.garderex.userapp.domain.repository.CartRepository
import com.garderex.userapp.domain.repository.CouponRepository
import com.garderex.userapp.domain.repository.DepositRepository
import com.garderex.userapp.domain.repository.FlashSaleRepository
import com.garderex.userapp.domain.repository.GoldBarOrderRepository
import com.garderex.userapp.domain.repository.GoldBarPayRepository
import com.garderex.userapp.domain.repository.GoldPriceRepository
import com.garderex.userapp.domain.repository.GroupBuyRepository
import com.garderex.userapp.domain.repository.LockPriceRepository
import com.garderex.userapp.domain.repository.MembershipRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.domain.repository.ProductRepository
import com.garderex.userapp.domain.repository.RecycleRepository
import com.garderex.userapp.domain.repository.VoucherRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.WithdrawRepository
import com.garderex.userapp.domain.usecase.GetProductDetailUseCase
import com.garderex.userapp.domain.usecase.GoldBarInstantPayUseCase
import com.garderex.userapp.domain.usecase.PayOrderUseCase
import com.garderex.userapp.domain.usecase.SearchProductsUseCase

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import io.ktor.client.HttpClient

import javax.inject.Singleton

import kotlinx.coroutines.flow.SharedFlow

/**
 * Declared as an object, so Dagger calls these providers directly without creating a module
 * instance.
 */
@Module
@InstallIn(SingletonComponent::class)
object AndroidSharedModule {
    // 生产构建模式由 "prod" 判定；非生产构建时开启调试。
    @Provides @Singleton
    fun sharedModule(
        driverFactory: DatabaseDriverFactory,
        secureTokenStorage: SecureTokenStorage,
        keyValueStorage: KeyValueStorage,
        fileCacheBackend: FileCacheBackend,
    ): SharedModule = SharedModule(
        driverFactory = driverFactory,
        secureTokenStorage = secureTokenStorage,
        keyValueStorage = keyValueStorage,
        fileCacheBackend = fileCacheBackend,
        enableNetworkBodyLogging = !AppConfig.isProductionBuildMode("prod"),
        isProduction = AppConfig.isProductionBuildMode("prod"),
        appApiVersion = "5.01.15",
        imsChannel = "kmp_android",
    )

    /**
     * Built from the application Context, so this singleton never holds a shorter-lived Activity;
     * it is one of the inputs sharedModule needs before anything else resolves.
     */
    @Provides @Singleton
    fun secureTokenStorage(@ApplicationContext context: Context): SecureTokenStorage =
        AndroidSecureTokenStorage(context)

    /**
     * Key-value storage also uses the application Context and is passed into SharedModule as
     * keyValueStorage.
     */
    @Provides @Singleton
    fun keyValueStorage(@ApplicationContext context: Context): KeyValueStorage =
        AndroidKeyValueStorage(context)

    /**
     * File cache backend, created once and shared through SharedModule as fileCacheBackend.
     */
    @Provides @Singleton
    fun fileCacheBackend(@ApplicationContext context: Context): FileCacheBackend =
        AndroidFileCacheBackend(context)

    /**
     * Returns the ImClient property of the singleton SharedModule, so all injections get the
     * instance it holds.
     */
    @Provides @Singleton
    fun imClient(module: SharedModule): ImClient = module.imClient

    /**
     * Unscoped, so Hilt does not cache this value; each injection reads sharedModule.database
     * again.
     */
    @Provides
    fun appDatabase(sharedModule: SharedModule): AppDatabase = sharedModule.database

    /**
     * Cached once by Hilt, so every consumer shares one HttpClient taken from SharedModule.
     */
    @Provides @Singleton
    fun httpClient(sharedModule: SharedModule): HttpClient = sharedModule.httpClient

    /**
     * Unscoped like the database; each injection reads sharedModule.dispatchers anew.
     */
    @Provides
    fun dispatcherProvider(sharedModule: SharedModule): DispatcherProvider = sharedModule.dispatchers

    @Provides @Singleton
    fun authRepository(sharedModule: SharedModule): AuthRepository = sharedModule.authRepository()

    /**
     * Typed as SharedFlow, so injected collectors can observe auth events but cannot emit through
     * this reference.
     */
    @Provides @Singleton
    fun authEvents(sharedModule: SharedModule): SharedFlow<AuthEvent> = sharedModule.authEvents

    @Provides @Singleton
    fun goldPriceRepository(sharedModule: SharedModule): GoldPriceRepository = sharedModule.goldPriceRepository

    @Provides @Singleton
    fun membershipRepository(sharedModule: SharedModule): MembershipRepository =
        sharedModule.membershipRepository

    @Provides @Singleton
    fun productRepository(sharedModule: SharedModule): ProductRepository = sharedModule.productRepository

    /**
     * Unscoped, so every injection calls searchProductsUseCase() again instead of receiving a
     * cached instance.
     */
    @Provides
    fun searchProductsUseCase(sharedModule: SharedModule): SearchProductsUseCase =
        sharedModule.searchProductsUseCase()

    /**
     * Also unscoped; each injection triggers a fresh getProductDetailUseCase() call.
     */
    @Provides
    fun getProductDetailUseCase(sharedModule: SharedModule): GetProductDetailUseCase =
        sharedModule.getProductDetailUseCase()

    @Provides @Singleton
    fun cartRepository(sharedModule: SharedModule): CartRepository = sharedModule.cartRepository

    /**
     * The order DAO and orderRepository both come from the same SharedModule, so they share its
     * database.
     */
    @Provides @Singleton
    fun orderDao(sharedModule: SharedModule): OrderDao = sharedModule.orderDao

    @Provides @Singleton
    fun orderRepository(sharedModule: SharedModule): OrderRepository = sharedModule.orderRepository

    /** 订单支付用例，在线支付走支付宝。 */
    @Provides
    fun payOrderUseCase(sharedModule: SharedModule): PayOrderUseCase =
        sharedModule.payOrderUseCase(AlipayPayment())

    @Provides @Singleton
    fun couponRepository(sharedModule: SharedModule): CouponRepository = sharedModule.couponRepository

    @Provides @Singleton
    fun flashSaleRepository(sharedModule: SharedModule): FlashSaleRepository = sharedModule.flashSaleRepository

    @Provides @Singleton
    fun groupBuyRepository(sharedModule: SharedModule): GroupBuyRepository = sharedModule.groupBuyRepository

    /**
     * The lock-price DAO, like the order DAO, is taken from SharedModule's database-backed
     * members.
     */
    @Provides @Singleton
    fun lockPriceDao(sharedModule: SharedModule): LockPriceDao = sharedModule.lockPriceDao

    @Provides @Singleton
    fun lockPriceRepository(sharedModule: SharedModule): LockPriceRepository = sharedModule.lockPriceRepository

    @Provides @Singleton
    fun goldBarOrderRepository(sharedModule: SharedModule): GoldBarOrderRepository = sharedModule.goldBarOrderRepository

    @Provides @Singleton
    fun voucherRepository(sharedModule: SharedModule): VoucherRepository = sharedModule.voucherRepository

    @Provides @Singleton
    fun goldBarPayRepository(sharedModule: SharedModule): GoldBarPayRepository = sharedModule.goldBarPayRepository

    /**
     * Unscoped, so each injection constructs a new AlipayPayment and passes it to
     * goldBarInstantPayUseCase.
     */
    @Provides
    fun goldBarInstantPayUseCase(sharedModule: SharedModule): GoldBarInstantPayUseCase =
        sharedModule.goldBarInstantPayUseCase(AlipayPayment())

    // ===== wallet 池 =====
    @Provides @Singleton
    fun walletRepository(sharedModule: SharedModule): WalletRepository = sharedModule.walletRepository

    /**
     * Auto-trade repository, cached per component and taken from the same SharedModule as the
     * wallet repository.
     */
    @Provides @Singleton
    fun autoTradeRepository(sharedModule: SharedModule): AutoTradeRepository = sharedModule.autoTradeRepository

    // ===== deposit+withdraw+recycle 池 =====
    @Provides @Singleton
    fun depositRepository(sharedModule: SharedModule): DepositRepository = sharedModule.depositRepository

    /**
     * Consumers see only the WithdrawRepository interface type, so the internal reservation
     * extension functions on WithdrawRepositoryImpl cannot be called through this binding.
     */
    @Provides @Singleton
    fun withdrawRepository(sharedModule: SharedModule): WithdrawRepository = sharedModule.withdrawRepository

    /**
     * The last repository in this group, again a single cached reference to the SharedModule
     * member.
     */
    @Provides @Singleton
    fun recycleRepository(sharedModule: SharedModule): RecycleRepository = sharedModule.recycleRepository
}
