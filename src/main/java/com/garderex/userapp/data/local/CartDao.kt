package com.garderex.userapp.data.local

import com.garderex.userapp.core.database.asListFlow
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.CartItem
import com.garderex.userapp.domain.model.ProductPricingMode
import com.garderex.userapp.domain.model.clampQuantity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class CartDao(private val database: AppDatabase, private val dispatchers: DispatcherProvider) {
    /**
     * A getter, so database.cartQueries is read again on every access.
     */
    private val queries get() = database.cartQueries

    /**
     * Each list from asListFlow is converted row by row into CartItem values.
     */
    fun observeCart(): Flow<List<CartItem>> = queries.selectAll().asListFlow(dispatchers).map { items -> items.map { it.toDomain() } }

    suspend fun getAll(): List<CartItem> = withContext(dispatchers.io) { queries.selectAll().executeAsList().map { it.toDomain() } }

    suspend fun upsert(item: CartItem): Unit = withContext(dispatchers.io) {
        // Insert or update with the same encoding that replaceAll uses, so both write paths store
        // identical values.
        queries.upsert(item.sku, item.productId, clampQuantity(item.quantity).toLong(), item.stock.coerceAtLeast(0).toLong(), item.unitPrice.fen, if (item.available) 1L else 0L, item.name, item.imageUrl, item.specification, item.merchantId, item.merchantName, item.merchantLogo, item.pricingMode.wireValue.toLong())
    }

    suspend fun updateQuantity(sku: String, quantity: Int): Unit = withContext(dispatchers.io) {
        queries.updateQuantity(clampQuantity(quantity).toLong(), sku)
    }

    suspend fun deleteBySku(sku: String): Unit = withContext(dispatchers.io) {
        queries.deleteBySku(sku)
    }

    suspend fun replaceAll(items: List<CartItem>): Unit = withContext(dispatchers.io) {
        // Clearing and reinserting happen in one transaction, so the cart is replaced as a whole;
        // an empty list leaves the cart empty.
        queries.transaction {
            queries.clear()
            items.forEach {
                queries.upsert(it.sku, it.productId, clampQuantity(it.quantity).toLong(), it.stock.coerceAtLeast(0).toLong(), it.unitPrice.fen, if (it.available) 1L else 0L, it.name, it.imageUrl, it.specification, it.merchantId, it.merchantName, it.merchantLogo, it.pricingMode.wireValue.toLong())
            }
        }
    }

    suspend fun clear(): Unit = withContext(dispatchers.io) { queries.clear() }

    suspend fun count(): Long = withContext(dispatchers.io) { queries.countItems().executeAsOne() }

    /**
     * Reverses the write encoding: any nonzero available value means true, and Long columns are
     * narrowed with toInt.
     */
    private fun CartItemEntity.toDomain(): CartItem =
        CartItem(
            sku = sku,
            productId = productId,
            name = name,
            imageUrl = imageUrl,
            // The price is stored in fen.
            unitPrice = Money.ofFen(unitPriceFen),
            quantity = quantity.toInt(),
            stock = stock.toInt(),
            available = available != 0L,
            specification = specification,
            merchantId = merchantId,
            merchantName = merchantName,
            merchantLogo = merchantLogo,
            pricingMode = ProductPricingMode.fromWire(pricingMode.toInt()),
        )
}
