/*
 * Runs the SQL for the CartItemEntity table through a SqlDriver, mapping rows to values and
 * running inserts, updates and deletes. Reads return SQLDelight Query objects that run only when
 * their results are requested, and they are registered against the CartItemEntity table name. Each
 * write runs its statement and then calls notifyQueries for that same table, so observers of those
 * reads fetch again. Transactions come from TransacterImpl, so callers can group several writes.
 */
package com.garderex.userapp.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class CartQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Each cursor column is read by index, in the SELECT's column order, and asserted non-null
     * with !!, so a NULL in any column throws when that row is mapped; rows come sorted by sku
     * ascending.
     */
    public fun <T : Any> selectAll(mapper: (
        sku: String,
        productId: Long,
        quantity: Long,
        unitPriceFen: Long,
        available: Long,
        name: String,
        imageUrl: String,
        specification: String,
        merchantId: Long,
        merchantName: String,
        merchantLogo: String,
        pricingMode: Long,
        stock: Long,
    ) -> T): Query<T> = Query(1_420_870_469, arrayOf("CartItemEntity"), driver, "Cart.sq", "selectAll",
            """
  |SELECT CartItemEntity.sku, CartItemEntity.productId, CartItemEntity.quantity, CartItemEntity.unitPriceFen, CartItemEntity.available, CartItemEntity.name, CartItemEntity.imageUrl, CartItemEntity.specification, CartItemEntity.merchantId, CartItemEntity.merchantName, CartItemEntity.merchantLogo, CartItemEntity.pricingMode, CartItemEntity.stock FROM CartItemEntity ORDER BY sku ASC
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  })

    /**
     * Maps each row directly into CartItemEntity, so the lambda's parameter order must match the
     * constructor's.
     */
    public fun selectAll(): Query<CartItemEntity> = selectAll { sku, productId, quantity, unitPriceFen, available, name, imageUrl, specification, merchantId, merchantName, merchantLogo, pricingMode, stock
      ->
    CartItemEntity(
      sku,
      productId,
      quantity,
      unitPriceFen,
      available,
      name,
      imageUrl,
      specification,
      merchantId,
      merchantName,
      merchantLogo,
      pricingMode,
      stock
    )
  }

    /**
     * COUNT(*) always yields exactly one row, so an empty table gives 0 rather than no result.
     */
    public fun countItems(): Query<Long> = Query(1_698_371_505, arrayOf("CartItemEntity"), driver, "Cart.sq",
            "countItems", "SELECT COUNT(*) FROM CartItemEntity", { cursor ->
    cursor.getLong(0)!!
  })

    public fun upsert(
        sku: String,
        productId: Long,
        quantity: Long,
        stock: Long,
        unitPriceFen: Long,
        available: Long,
        name: String,
        imageUrl: String,
        specification: String,
        merchantId: Long,
        merchantName: String,
        merchantLogo: String,
        pricingMode: Long,
    ) {
        // When a row conflicts with an existing row's unique key, INSERT OR REPLACE deletes the
        // old row and inserts this one, so every column is overwritten rather than merged.
        driver.execute(-625_927_953, """
    |INSERT OR REPLACE INTO CartItemEntity(
    |    sku,
    |    productId,
    |    quantity,
    |    stock,
    |    unitPriceFen,
    |    available,
    |    name,
    |    imageUrl,
    |    specification,
    |    merchantId,
    |    merchantName,
    |    merchantLogo,
    |    pricingMode
    |)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 13) {
          bindString(0, sku)
          bindLong(1, productId)
          bindLong(2, quantity)
          // Bind indexes follow the INSERT's column list, where stock is fourth, not the order of
          // the entity's fields.
          bindLong(3, stock)
          bindLong(4, unitPriceFen)
          bindLong(5, available)
          bindString(6, name)
          bindString(7, imageUrl)
          bindString(8, specification)
          bindLong(9, merchantId)
          bindString(10, merchantName)
          bindString(11, merchantLogo)
          bindLong(12, pricingMode)
        }
        // Notifying after the write makes observed selectAll and countItems results re-run and
        // pick up the change.
        notifyQueries(-625_927_953) { emit -> emit("CartItemEntity") }
    }

    /**
     * A sku with no matching row changes nothing, but listeners are still notified.
     */
    public fun updateQuantity(quantity: Long, sku: String) {
        driver.execute(-1_730_910_156, """UPDATE CartItemEntity SET quantity = ? WHERE sku = ?""", 2) {
          bindLong(0, quantity)
          bindString(1, sku)
        }
        notifyQueries(-1_730_910_156) { emit -> emit("CartItemEntity") }
    }

    public fun deleteBySku(sku: String) {
        driver.execute(-1_679_066_469, """DELETE FROM CartItemEntity WHERE sku = ?""", 1) {
          bindString(0, sku)
        }
        notifyQueries(-1_679_066_469) { emit -> emit("CartItemEntity") }
    }

    /**
     * Removes every row without parameters, so observers then see an empty list and a count of 0.
     */
    public fun clear() {
        driver.execute(1_071_431_309, """DELETE FROM CartItemEntity""", 0)
        notifyQueries(1_071_431_309) { emit -> emit("CartItemEntity") }
    }
}
