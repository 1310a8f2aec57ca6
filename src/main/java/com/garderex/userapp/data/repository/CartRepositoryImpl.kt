/*
 * Keeps a locally cached cart in line with a remote cart service. Screens watch the cached rows,
 * while every change is sent to the server first. Once the server accepts a change, the whole cart
 * is fetched again, page by page, for both valid and invalid items. The fetched items are merged
 * with the cached ones and replace the local rows. Local database failures are logged and
 * swallowed, so they never stop a remote call.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.database.DbLogger
import com.garderex.userapp.core.database.DbResult
import com.garderex.userapp.core.database.NoOpDbLogger
import com.garderex.userapp.core.database.getOrElse
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.local.CartDao
import com.garderex.userapp.data.remote.api.CartApi
import com.garderex.userapp.data.remote.dto.CartListDataDto
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.CartItem
import com.garderex.userapp.domain.model.clampQuantity
import com.garderex.userapp.domain.model.clampQuantityToStock
import com.garderex.userapp.domain.model.mergeCart
import com.garderex.userapp.domain.repository.CartRepository
import kotlinx.coroutines.flow.Flow

/**
 * [CartRepository] 的 Room + 云端 API 实现。
 * 写操作调用远端成功后重新拉取全量，与本地缓存合并后重建本地库；
 * 本地 DB 读写失败只记录日志，不阻断远端调用。
 */
class CartRepositoryImpl(
    private val cartApi: CartApi,
    private val cartDao: CartDao,
    private val dispatchers: DispatcherProvider,
    private val logger: DbLogger = NoOpDbLogger
) : CartRepository {

    /**
     * Emits straight from the DAO, so screens see the early local writes made by updateQuantity
     * and removeItem before any sync finishes.
     */
    override fun observeCart(): Flow<List<CartItem>> = cartDao.observeCart()

    override suspend fun addItem(
        productId: Long,
        quantity: Int,
        productAttrUnique: Long?,
        liveRoomId: Long?,
        liveSessionId: Long?
    ): ApiResult<List<CartItem>> = safeApiCall {
        // The quantity is clamped before sending. On failure the error is returned unchanged and
        // the local cache is left untouched.
        cartApi.addToCart(
            productId = productId,
            quantity = clampQuantity(quantity),
            productAttrUnique = productAttrUnique,
            liveRoomId = liveRoomId,
            liveSessionId = liveSessionId
        )
    }.thenSync()

    override suspend fun updateQuantity(sku: String, quantity: Int): ApiResult<List<CartItem>> {
        // The stock comes from the cached row. A missing row or a failed read gives 0, which falls
        // back to plain clampQuantity without a stock limit.
        val stock = safeGetAll(cartDao).firstOrNull { it.sku == sku }?.stock ?: 0
        // 先按夹紧后的数量落本地，远端成功后由 sync() 校正。
        val clamped = if (stock > 0) clampQuantityToStock(quantity, stock) else clampQuantity(quantity)

        try {
            // The local row is changed before the server answers. A later successful sync
            // overwrites it with the server's data.
            cartDao.updateQuantity(sku, clamped)
        } catch (e: Throwable) {
            logger.logFailure("updateCartQuantity", e)
        }

        // Only a numeric sku is sent as the remote cart id. For example, "123" calls
        // changeCartNum(123, ...), while a non-numeric sku skips the server and returns the cached
        // list as Success.
        return sku.toLongOrNull()?.let { cartId ->
            safeApiCall { cartApi.changeCartNum(cartId = cartId, number = clamped) }.thenSync()
        } ?: ApiResult.Success(safeGetAll(cartDao))
    }

    override suspend fun removeItem(sku: String): ApiResult<List<CartItem>> {
        try {
            // The row is deleted locally first, even if the remote delete later fails.
            cartDao.deleteBySku(sku)
        } catch (e: Throwable) {
            logger.logFailure("deleteCartItem", e)
        }
        return sku.toLongOrNull()?.let { cartId ->
            safeApiCall { cartApi.deleteCartItems(listOf(cartId)) }.thenSync()
        } ?: ApiResult.Success(safeGetAll(cartDao))
    }

    override suspend fun sync(): ApiResult<List<CartItem>> {
        // Every page request runs inside one safeApiCall, so a failure on any page fails the whole
        // sync and leaves the cache as it was.
        val result = safeApiCall {
            // 分页拉取双态（有效+失效），拼成全量购物车；分类 Tab 靠每项的 available 区分。
            fetchAllCartItems(available = true) + fetchAllCartItems(available = false)
        }
        val fetched = when (result) {
            is ApiResult.Success -> result.data
            is ApiResult.Error, is ApiResult.NetworkError -> return result
            else -> return ApiResult.Error(-1, GENERIC_ERROR)
        }
        // 远端结果与本地现有项合并后重建本地缓存
        val existing = safeGetAll(cartDao)
        val final = mergeCart(existing, fetched)
        try {
            // A failed replace is only logged, and Success(final) is still returned, so the cache
            // can lag behind the returned list.
            cartDao.replaceAll(final)
        } catch (e: Throwable) {
            logger.logFailure("replaceCart", e)
        }
        return ApiResult.Success(final)
    }

    /**
     * 分页拉取购物车：优先按 `totalPage` 停止，其次按 `total` 计数，最后按本页条数不足一页停止；
     * 结果按 `sku` 去重。
     */
    private suspend fun fetchAllCartItems(available: Boolean): List<CartItem> {
        val collected = mutableListOf<CartItem>()
        var page = 1
        while (true) {
            val data = cartApi.getCartList(isValid = available, page = page, limit = CART_PAGE_SIZE)
            val pageItems = data.toCartItems(available)
            collected += pageItems
            // A page number echoed by the server replaces the local counter, so the next request
            // follows the server's numbering.
            data.page?.let { page = it }
            // A missing or non-positive limit falls back to CART_PAGE_SIZE.
            val pageSize = data.limit?.takeIf { it > 0 } ?: CART_PAGE_SIZE
            val totalPage = data.totalPage
            val total = data.total
            // For example, with 50 per page: totalPage = 3 stops after page 3; total = 120 stops
            // once 50 + 50 + 20 items are collected; with neither, a page of 30 items stops the
            // loop.
            val stop = when {
                totalPage != null -> page >= totalPage
                total != null -> collected.size >= total
                else -> pageItems.size < pageSize
            }
            if (stop) break
            page++
        }
        // Keeps the first item seen for each sku.
        return collected.distinctBy { it.sku }
    }

    /** 某次写操作远端成功后的收口：重新拉全量 → 落库并返回最新列表（失败时透出失败）。 */
    private suspend fun ApiResult<Unit>.thenSync(): ApiResult<List<CartItem>> = when (this) {
        is ApiResult.Success -> sync()
        is ApiResult.Error, is ApiResult.NetworkError -> this
        else -> ApiResult.Error(-1, GENERIC_ERROR)
    }

    /**
     * A failed read gives an empty list, so callers cannot tell an empty cart from a read failure.
     */
    private suspend fun safeGetAll(dao: CartDao): List<CartItem> {
        val result: DbResult<List<CartItem>> = try {
            DbResult.Success(dao.getAll())
        } catch (e: Throwable) {
            logger.logFailure("selectCart", e)
            DbResult.Failure(e)
        }
        return result.getOrElse(emptyList())
    }

    /** 按 available 选取对应列表并转换为领域模型。 */
    private fun CartListDataDto.toCartItems(available: Boolean): List<CartItem> {
        // 优先取标准 `list`；其次按 available 取对应字段：可用 Tab → `valid`；失效 Tab → `invalid`。
        val items = when {
            // A non-empty list field wins over valid and invalid, whatever the available flag is.
            list.isNotEmpty() -> list
            available && valid.isNotEmpty() -> valid
            !available && invalid.isNotEmpty() -> invalid
            else -> emptyList()
        }
        return items.map { it.toDomain(available) }
    }

    private companion object {
        const val CART_PAGE_SIZE = 50
        const val GENERIC_ERROR = "购物车操作失败，请稍后重试"
    }
}
