/*
 * Sets up the app's local SQLite database over a single SqlDriver and gives it one query object
 * per table. The Schema object builds the version 6 tables directly for a new install. For an
 * older install it upgrades step by step, where each step moves the schema from version k to k+1.
 * migrate lets caller callbacks run between those steps, so a callback tied to version k sees the
 * schema exactly as step k leaves it.
 */
package com.garderex.userapp.data.local.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.garderex.userapp.data.local.AppDatabase
import com.garderex.userapp.data.local.CartQueries
import com.garderex.userapp.data.local.ImsOutboxQueries
import com.garderex.userapp.data.local.LockPriceOrderQueries
import com.garderex.userapp.data.local.OrderHistoryQueries
import com.garderex.userapp.data.local.ProductQueries
import com.garderex.userapp.data.local.SessionQueries

import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Lets setup code get the schema from AppDatabase::class, so it can hand the schema to a driver to
 * create or migrate before any query runs.
 */
internal val KClass<AppDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AppDatabaseImpl.Schema

/**
 * Wraps the driver in AppDatabaseImpl. The driver should already hold a schema at Schema.version.
 */
internal fun KClass<AppDatabase>.newInstance(driver: SqlDriver): AppDatabase =
    AppDatabaseImpl(driver)

/**
 * Every query object and the TransacterImpl base share the one driver. A transaction opened here
 * therefore covers queries run through any of the query properties.
 */
private class AppDatabaseImpl(
    driver: SqlDriver,
) : TransacterImpl(driver), AppDatabase {
  // Query objects are built once, at construction, and reused for the life of the database object.
  override val cartQueries: CartQueries = CartQueries(driver)

  public override val imsOutboxQueries: ImsOutboxQueries = ImsOutboxQueries(driver)

  override val lockPriceOrderQueries: LockPriceOrderQueries = LockPriceOrderQueries(driver)

  override val orderHistoryQueries: OrderHistoryQueries = OrderHistoryQueries(driver)

  override val productQueries: ProductQueries = ProductQueries(driver)

  override val sessionQueries: SessionQueries = SessionQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must equal the highest step in migrateInternal plus one. The last step, 5 to 6, creates
    // ImsOutboxEntity, so the version is 6.
    override val version: Long
      get() = 6

    // Builds the full current schema at once and runs no migration steps. Its column defaults must
    // match the ALTER TABLE defaults in migrateInternal, so new and upgraded installs read the
    // same values.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS CartItemEntity (
          |    sku TEXT PRIMARY KEY NOT NULL,
          |    productId INTEGER NOT NULL,
          |    quantity INTEGER NOT NULL,
          |    unitPriceFen INTEGER NOT NULL,
          |    available INTEGER NOT NULL DEFAULT 1,
          |    name TEXT NOT NULL,
          |    imageUrl TEXT NOT NULL,
          |    specification TEXT NOT NULL DEFAULT '',
          |    merchantId INTEGER NOT NULL DEFAULT 0,
          |    merchantName TEXT NOT NULL DEFAULT '平台直营',
          |    merchantLogo TEXT NOT NULL DEFAULT '',
          |    pricingMode INTEGER NOT NULL DEFAULT 1,
          |    stock INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE ImsOutboxEntity (
          |    namespace TEXT NOT NULL,
          |    requestId TEXT NOT NULL,
          |    conversationId TEXT NOT NULL,
          |    targetId TEXT NOT NULL,
          |    path TEXT NOT NULL,
          |    intent TEXT NOT NULL,
          |    requestBody TEXT NOT NULL,
          |    mediaBytes BLOB,
          |    mimeType TEXT,
          |    createdAt INTEGER NOT NULL,
          |    PRIMARY KEY(namespace, requestId)
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS LockPriceOrderEntity (
          |    id INTEGER PRIMARY KEY NOT NULL,
          |    orderNo TEXT NOT NULL,
          |    metalCode INTEGER NOT NULL,
          |    lockedPriceFen INTEGER NOT NULL,
          |    weightCentigram INTEGER NOT NULL,
          |    status TEXT NOT NULL,
          |    createdAtMs INTEGER NOT NULL,
          |    expiryAtMs INTEGER NOT NULL,
          |    softDeleted INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS OrderEntity (
          |    orderNo TEXT PRIMARY KEY NOT NULL,
          |    status TEXT NOT NULL,
          |    totalFen INTEGER NOT NULL,
          |    payDeadlineMs INTEGER NOT NULL,
          |    createdAtMs INTEGER NOT NULL,
          |    lastAccessedAtMs INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS ProductEntity (
          |    id INTEGER PRIMARY KEY NOT NULL,
          |    name TEXT NOT NULL,
          |    priceFen INTEGER NOT NULL,                      -- 金额以“分”存储（Task 3.1：原 price REAL 迁移为 priceFen INTEGER）
          |    imageUrl TEXT NOT NULL,
          |    description TEXT NOT NULL,
          |    pricingMode INTEGER NOT NULL DEFAULT 1,
          |    category TEXT NOT NULL,                          -- 复用为「缓存键」字符串（"all" / "cid:{id}"），见上方约定
          |    cachedAtMs INTEGER NOT NULL DEFAULT 0,          -- 缓存写入时间戳，24h 后视为 stale (R5.5)
          |    lastAccessedAtMs INTEGER NOT NULL DEFAULT 0     -- 最近访问时间戳，供 LRU 容量淘汰使用 (R24.2)
          |)
          """.trimMargin(), 0)
      // expiresAtEpochMillis is a plain column here. An upgraded database gets it through step 2
      // with a default of 0.
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS SessionEntity (
          |    userId INTEGER PRIMARY KEY NOT NULL,
          |    nickName TEXT NOT NULL,
          |    phone TEXT NOT NULL,
          |    expiresAtEpochMillis INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Each block runs only when oldVersion <= k and newVersion > k, so it runs when the range
    // crosses k to k+1. For example, (2, 4) runs steps 2 and 3 only. The blocks must stay in
    // ascending order because a later step alters tables that an earlier step builds.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1 && newVersion > 1) {
        // Step 1 rebuilds SessionEntity from scratch, so any stored session rows are dropped
        // rather than converted.
        driver.execute(null, """DROP TABLE IF EXISTS SessionEntity""", 0)
        driver.execute(null,
            """
            |CREATE TABLE SessionEntity (
            |    userId INTEGER PRIMARY KEY NOT NULL,
            |    nickName TEXT NOT NULL,
            |    phone TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        // Step 2 uses DEFAULT 0 because SQLite needs a default when it adds a NOT NULL column to a
        // table that already has rows. Sessions from before this step end up with an expiry of 0.
        driver.execute(null,
            """
            |ALTER TABLE SessionEntity
            |ADD COLUMN expiresAtEpochMillis INTEGER NOT NULL DEFAULT 0
            """.trimMargin(), 0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        // Step 3 adds the CartItemEntity columns one statement at a time, because each ALTER TABLE
        // here adds a single column. Existing cart rows take the defaults, such as the
        // merchantName '平台直营'.
        driver.execute(null,
            """ALTER TABLE CartItemEntity
            |ADD COLUMN specification TEXT NOT NULL DEFAULT ''""".trimMargin(), 0)
        driver.execute(null,
            """ALTER TABLE CartItemEntity
            |ADD COLUMN merchantId INTEGER NOT NULL DEFAULT 0""".trimMargin(), 0)
        driver.execute(null,
            """ALTER TABLE CartItemEntity
            |ADD COLUMN merchantName TEXT NOT NULL DEFAULT '平台直营'""".trimMargin(), 0)
        driver.execute(null,
            """ALTER TABLE CartItemEntity
            |ADD COLUMN merchantLogo TEXT NOT NULL DEFAULT ''""".trimMargin(), 0)
        driver.execute(null,
            """ALTER TABLE CartItemEntity
            |ADD COLUMN stock INTEGER NOT NULL DEFAULT 0""".trimMargin(), 0)
      }
      if (oldVersion <= 4 && newVersion > 4) {
        // Step 4 gives pricingMode a default of 1 in both tables, the same default that create
        // uses.
        driver.execute(null,
            """
            |ALTER TABLE ProductEntity
            |ADD COLUMN pricingMode INTEGER NOT NULL DEFAULT 1
            """.trimMargin(), 0)
        driver.execute(null,
            """
            |ALTER TABLE CartItemEntity
            |ADD COLUMN pricingMode INTEGER NOT NULL DEFAULT 1
            """.trimMargin(), 0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null,
            """
            |CREATE TABLE ImsOutboxEntity (
            |    namespace TEXT NOT NULL,
            |    requestId TEXT NOT NULL,
            |    conversationId TEXT NOT NULL,
            |    targetId TEXT NOT NULL,
            |    path TEXT NOT NULL,
            |    intent TEXT NOT NULL,
            |    requestBody TEXT NOT NULL,
            |    mediaBytes BLOB,
            |    mimeType TEXT,
            |    createdAt INTEGER NOT NULL,
            |    PRIMARY KEY(namespace, requestId)
            |)
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    // Runs the steps between callbacks so that each callback sees the schema at afterVersion + 1.
    // For example, with old 2, new 6 and one callback at 3: steps 2 and 3 run, then the callback,
    // then steps 4 and 5.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Callbacks outside oldVersion..<newVersion are skipped. Sorting makes the steps run in
      // ascending order. If two callbacks share an afterVersion, the second one runs an empty step
      // range, and only its block has any effect.
      callbacks.filter { it.afterVersion in oldVersion..<newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }

      // Runs the steps left after the last callback. When no callback matches, this is the whole
      // upgrade in one call.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }

      return QueryResult.Unit
    }
  }
}
