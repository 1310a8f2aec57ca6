/*
 * Wraps the ProductEntity table as a product cache, with typed reads, writes and a size cap that
 * keeps only the most recently accessed rows. Each read either builds a Query directly or goes
 * through a private inner query class that binds its parameter. Every read registers its listeners
 * under the "ProductEntity" key. Each write runs one SQL statement on the shared driver and then
 * notifies that same key, so any live Query on the table is told to run again.
 */
package com.garderex.userapp.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class ProductQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps each row by column position 0–8 in SELECT order, and reads every column with !!, so a
   * NULL in any column throws a NullPointerException before it reaches the mapper. There is no
   * ORDER BY, so row order is whatever SQLite returns.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    name: String,
    priceFen: Long,
    imageUrl: String,
    description: String,
    pricingMode: Long,
    category: String,
    cachedAtMs: Long,
    lastAccessedAtMs: Long,
  ) -> T): Query<T> = Query(-937514374, arrayOf("ProductEntity"), driver, "Product.sq",
      "selectAll",
      "SELECT ProductEntity.id, ProductEntity.name, ProductEntity.priceFen, ProductEntity.imageUrl, ProductEntity.description, ProductEntity.pricingMode, ProductEntity.category, ProductEntity.cachedAtMs, ProductEntity.lastAccessedAtMs FROM ProductEntity") {
      mapper(
        it.getLong(0)!!,
        it.getString(1)!!,
        it.getLong(2)!!,
        it.getString(3)!!,
        it.getString(4)!!,
        it.getLong(5)!!,
        it.getString(6)!!,
        it.getLong(7)!!,
        it.getLong(8)!!
      )
    }

  /**
   * Feeds each row straight into the ProductEntity constructor, in the same argument order as the
   * columns.
   */
  public fun selectAll(): Query<ProductEntity> = selectAll { id, name, priceFen, imageUrl,
      description, pricingMode, category, cachedAtMs, lastAccessedAtMs ->
    ProductEntity(
      id,
      name,
      priceFen,
      imageUrl,
      description,
      pricingMode,
      category,
      cachedAtMs,
      lastAccessedAtMs
    )
  }

  /**
   * Maps rows the same way as selectAll, but the SQL and the bound category live in
   * SelectByCategoryQuery, which sorts rows by ascending id.
   */
  public fun <T : Any> selectByCategory(category: String, mapper: (
    id: Long,
    name: String,
    priceFen: Long,
    imageUrl: String,
    description: String,
    pricingMode: Long,
    category: String,
    cachedAtMs: Long,
    lastAccessedAtMs: Long,
  ) -> T): Query<T> = SelectByCategoryQuery(category) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * The lambda names the column category_ so that it does not shadow the category parameter being
   * filtered on.
   */
  public fun selectByCategory(category: String): Query<ProductEntity> = selectByCategory(category)
      { id, name, priceFen, imageUrl, description, pricingMode, category_, cachedAtMs,
      lastAccessedAtMs ->
    ProductEntity(
      id,
      name,
      priceFen,
      imageUrl,
      description,
      pricingMode,
      category_,
      cachedAtMs,
      lastAccessedAtMs
    )
  }

  /**
   * Filters on id through SelectByIdQuery, and the result is empty when no row has that id.
   */
  public fun <T : Any> selectById(id: Long, mapper: (
    id: Long,
    name: String,
    priceFen: Long,
    imageUrl: String,
    description: String,
    pricingMode: Long,
    category: String,
    cachedAtMs: Long,
    lastAccessedAtMs: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun selectById(id: Long): Query<ProductEntity> = selectById(id) { id_, name, priceFen,
      imageUrl, description, pricingMode, category, cachedAtMs, lastAccessedAtMs ->
    ProductEntity(
      id_,
      name,
      priceFen,
      imageUrl,
      description,
      pricingMode,
      category,
      cachedAtMs,
      lastAccessedAtMs
    )
  }

  /**
   * The value reaches the mapper without !! because MAX over zero rows yields NULL. A category
   * with rows cached at 100 and 250 gives 250, and an empty category gives null.
   */
  public fun <T : Any> latestCachedAtByCategory(category: String, mapper: (Long?) -> T): Query<T> =
      LatestCachedAtByCategoryQuery(category) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun latestCachedAtByCategory(category: String): Query<LatestCachedAtByCategory> =
      latestCachedAtByCategory(category, ::LatestCachedAtByCategory)

  /**
   * COUNT(*) always returns exactly one row, so the !! holds, and an empty category yields 0.
   */
  public fun countByCategory(category: String): Query<Long> = CountByCategoryQuery(category) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts rows across all categories, with the same single-row guarantee as countByCategory.
   */
  public fun countProducts(): Query<Long> = Query(-2069425016, arrayOf("ProductEntity"), driver,
      "Product.sq", "countProducts", "SELECT COUNT(*) FROM ProductEntity") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * INSERT OR REPLACE deletes any row that conflicts on a unique key, such as an existing id, and
   * writes the new one, so caching a product again overwrites it instead of failing. id is
   * nullable and is bound as given.
   */
  public fun insert(
    id: Long?,
    name: String,
    priceFen: Long,
    imageUrl: String,
    description: String,
    pricingMode: Long,
    category: String,
    cachedAtMs: Long,
    lastAccessedAtMs: Long,
  ) {
    driver.execute(-1005572252,
        """INSERT OR REPLACE INTO ProductEntity(id, name, priceFen, imageUrl, description, pricingMode, category, cachedAtMs, lastAccessedAtMs)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(),
        9) {
          // Bind indexes are zero-based and follow the column list in the statement. Reordering
          // one side without the other puts values in the wrong columns.
          bindLong(0, id)
          bindString(1, name)
          bindLong(2, priceFen)
          bindString(3, imageUrl)
          bindString(4, description)
          bindLong(5, pricingMode)
          bindString(6, category)
          bindLong(7, cachedAtMs)
          bindLong(8, lastAccessedAtMs)
        }
    // Runs after the write so that listeners running their queries again see the new row.
    notifyQueries(-1005572252) { emit ->
      emit("ProductEntity")
    }
  }

  /**
   * Removes only rows whose category equals the argument exactly. An unknown category deletes
   * nothing but still notifies listeners.
   */
  public fun deleteByCategory(category: String) {
    driver.execute(-994557589, """DELETE FROM ProductEntity WHERE category = ?""", 1) {
          bindString(0, category)
        }
    notifyQueries(-994557589) { emit ->
      emit("ProductEntity")
    }
  }

  public fun deleteAll() {
    driver.execute(419751787, """DELETE FROM ProductEntity""", 0)
    notifyQueries(419751787) { emit ->
      emit("ProductEntity")
    }
  }

  /**
   * Refreshes the access time that evictLruProducts ranks by, so a touched product stays among the
   * survivors. The time comes first and the id second, matching the placeholder order.
   */
  public fun touchProduct(lastAccessedAtMs: Long, id: Long) {
    driver.execute(1511567643, """UPDATE ProductEntity SET lastAccessedAtMs = ? WHERE id = ?""", 2)
        {
          bindLong(0, lastAccessedAtMs)
          bindLong(1, id)
        }
    notifyQueries(1511567643) { emit ->
      emit("ProductEntity")
    }
  }

  /**
   * Keeps the 500 rows with the largest lastAccessedAtMs and deletes the rest. With 520 rows the
   * 20 least recently accessed go, and with 500 or fewer nothing is deleted. Rows tied at the
   * cut-off are split in whatever order SQLite picks.
   */
  public fun evictLruProducts() {
    driver.execute(-826024683,
        """DELETE FROM ProductEntity WHERE id NOT IN (
        |    SELECT id FROM ProductEntity ORDER BY lastAccessedAtMs DESC LIMIT 500
        |)""".trimMargin(), 0)
    notifyQueries(-826024683) { emit ->
      emit("ProductEntity")
    }
  }

  /**
   * Holds the category so that execute can bind it on every run, including runs triggered by table
   * notifications. Listeners attach under the same "ProductEntity" key that every write notifies.
   */
  private inner class SelectByCategoryQuery<out T : Any>(
    public val category: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ProductEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ProductEntity", listener = listener)
    }

    /**
     * Sorting by id ascending keeps the list order stable from one run to the next.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(853458812,
        """SELECT ProductEntity.id, ProductEntity.name, ProductEntity.priceFen, ProductEntity.imageUrl, ProductEntity.description, ProductEntity.pricingMode, ProductEntity.category, ProductEntity.cachedAtMs, ProductEntity.lastAccessedAtMs FROM ProductEntity WHERE category = ? ORDER BY id ASC""",
        mapper, 1) {
      bindString(0, category)
    }

    override fun toString(): String = "Product.sq:selectByCategory"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ProductEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ProductEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1001866777,
        """SELECT ProductEntity.id, ProductEntity.name, ProductEntity.priceFen, ProductEntity.imageUrl, ProductEntity.description, ProductEntity.pricingMode, ProductEntity.category, ProductEntity.cachedAtMs, ProductEntity.lastAccessedAtMs FROM ProductEntity WHERE id = ?""",
        mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Product.sq:selectById"
  }

  /**
   * The SQL aggregates, so the cursor always carries exactly one row for the mapper.
   */
  private inner class LatestCachedAtByCategoryQuery<out T : Any>(
    public val category: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ProductEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ProductEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1528877796, """SELECT MAX(cachedAtMs) FROM ProductEntity WHERE category = ?""",
        mapper, 1) {
      bindString(0, category)
    }

    override fun toString(): String = "Product.sq:latestCachedAtByCategory"
  }

  private inner class CountByCategoryQuery<out T : Any>(
    public val category: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ProductEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ProductEntity", listener = listener)
    }

    /**
     * Binds the category to the only placeholder, at index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(772403353, """SELECT COUNT(*) FROM ProductEntity WHERE category = ?""",
        mapper, 1) {
      bindString(0, category)
    }

    override fun toString(): String = "Product.sq:countByCategory"
  }
}
