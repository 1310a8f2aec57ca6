/*
 * Wraps the OrderEntity table for a SqlDriver with three parameterised reads (paged by recency,
 * paged by status, and by orderNo), a row count and four writes. Each read returns a Query whose
 * inner class binds its arguments, runs the SQL through the driver and passes each cursor row to a
 * mapper; the plain overloads map straight into OrderEntity. Every query subscribes to the
 * "OrderEntity" table key, and every write calls notifyQueries with that same key after executing,
 * so any change re-runs every live query built here. Transactions come from TransacterImpl, so
 * callers can group writes such as upsert followed by evictLruOrders.
 */
package com.garderex.userapp.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class OrderHistoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 5 in the same order as the SELECT list, and each `!!` throws
   * NullPointerException if that column is NULL, so the mapper only ever receives non-null values.
   */
  public fun <T : Any> selectPaged(
    limit: Long,
    offset: Long,
    mapper: (
      orderNo: String,
      status: String,
      totalFen: Long,
      payDeadlineMs: Long,
      createdAtMs: Long,
      lastAccessedAtMs: Long,
    ) -> T,
  ): Query<T> = SelectPagedQuery(limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * Same query as above, with the mapper fixed to the OrderEntity constructor in column order.
   */
  public fun selectPaged(limit: Long, offset: Long): Query<OrderEntity> = selectPaged(limit,
      offset) { orderNo, status, totalFen, payDeadlineMs, createdAtMs, lastAccessedAtMs ->
    OrderEntity(
      orderNo,
      status,
      totalFen,
      payDeadlineMs,
      createdAtMs,
      lastAccessedAtMs
    )
  }

  /**
   * Filters on an exact status match before paging; a status that no row has yields an empty
   * result, not an error.
   */
  public fun <T : Any> selectPagedByStatus(
    status: String,
    limit: Long,
    offset: Long,
    mapper: (
      orderNo: String,
      status: String,
      totalFen: Long,
      payDeadlineMs: Long,
      createdAtMs: Long,
      lastAccessedAtMs: Long,
    ) -> T,
  ): Query<T> = SelectPagedByStatusQuery(status, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectPagedByStatus(
    status: String,
    limit: Long,
    offset: Long,
  ): Query<OrderEntity> = selectPagedByStatus(status, limit, offset) { orderNo, status_, totalFen,
      payDeadlineMs, createdAtMs, lastAccessedAtMs ->
    OrderEntity(
      orderNo,
      status_,
      totalFen,
      payDeadlineMs,
      createdAtMs,
      lastAccessedAtMs
    )
  }

  public fun <T : Any> selectByOrderNo(orderNo: String, mapper: (
    orderNo: String,
    status: String,
    totalFen: Long,
    payDeadlineMs: Long,
    createdAtMs: Long,
    lastAccessedAtMs: Long,
  ) -> T): Query<T> = SelectByOrderNoQuery(orderNo) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectByOrderNo(orderNo: String): Query<OrderEntity> = selectByOrderNo(orderNo) {
      orderNo_, status, totalFen, payDeadlineMs, createdAtMs, lastAccessedAtMs ->
    OrderEntity(
      orderNo_,
      status,
      totalFen,
      payDeadlineMs,
      createdAtMs,
      lastAccessedAtMs
    )
  }

  /**
   * Yields a single Long and listens on the OrderEntity key, so it re-runs after any write below,
   * for example dropping to 0 after clearServerCache.
   */
  public fun countOrders(): Query<Long> = Query(-5036018, arrayOf("OrderEntity"), driver,
      "OrderHistory.sq", "countOrders", "SELECT COUNT(*) FROM OrderEntity") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * INSERT OR REPLACE removes any existing row that breaks a uniqueness constraint and inserts
   * this one, so all six columns are overwritten rather than merged.
   */
  public fun upsert(
    orderNo: String,
    status: String,
    totalFen: Long,
    payDeadlineMs: Long,
    createdAtMs: Long,
    lastAccessedAtMs: Long,
  ) {
    driver.execute(1924279733, """
    |INSERT OR REPLACE INTO OrderEntity(orderNo, status, totalFen, payDeadlineMs, createdAtMs, lastAccessedAtMs)
    |VALUES (?, ?, ?, ?, ?, ?)
    """.trimMargin(), 6) {
          bindString(0, orderNo)
          bindString(1, status)
          bindLong(2, totalFen)
          bindLong(3, payDeadlineMs)
          bindLong(4, createdAtMs)
          bindLong(5, lastAccessedAtMs)
        }
        // Notifying after the execute means listeners re-query data that already includes this
        // write.
        notifyQueries(1924279733) { emit ->
      emit("OrderEntity")
    }
  }

  /**
   * Arguments bind in SQL placeholder order, status first; if no row has this orderNo nothing
   * changes, yet listeners are still notified.
   */
  public fun updateStatus(status: String, orderNo: String) {
    driver.execute(-1384345055, """UPDATE OrderEntity SET status = ? WHERE orderNo = ?""", 2) {
          bindString(0, status)
          bindString(1, orderNo)
        }
        notifyQueries(-1384345055) { emit ->
      emit("OrderEntity")
    }
  }

  /**
   * Removes every row, since the DELETE has no WHERE clause.
   */
  public fun clearServerCache() {
    driver.execute(443692664, """DELETE FROM OrderEntity""", 0)
        notifyQueries(443692664) { emit ->
      emit("OrderEntity")
    }
  }

  /**
   * Keeps only the 200 rows with the largest lastAccessedAtMs and deletes the rest: with 250 rows,
   * the 50 least recently accessed go; with 200 or fewer, nothing is deleted. Rows tied on
   * lastAccessedAtMs at the cutoff have no defined order, so which of them survive is up to
   * SQLite.
   */
  public fun evictLruOrders() {
    driver.execute(968377265, """
    |DELETE FROM OrderEntity WHERE orderNo NOT IN (
    |    SELECT orderNo FROM OrderEntity ORDER BY lastAccessedAtMs DESC LIMIT 200
    |)
    """.trimMargin(), 0)
    notifyQueries(968377265) { emit ->
      emit("OrderEntity")
    }
  }

  /**
   * Holds limit and offset so execute can bind them again on every re-run; with limit 20 and
   * offset 40 it returns the 41st to 60th most recently accessed rows.
   */
  private inner class SelectPagedQuery<out T : Any>(
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribing by table name means any notifyQueries that emits "OrderEntity" reaches this
     * query's listeners.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("OrderEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("OrderEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1614391469,
        """
        |SELECT OrderEntity.orderNo, OrderEntity.status, OrderEntity.totalFen, OrderEntity.payDeadlineMs, OrderEntity.createdAtMs, OrderEntity.lastAccessedAtMs FROM OrderEntity ORDER BY lastAccessedAtMs DESC LIMIT ? OFFSET ?
        """.trimMargin(), mapper, 2) {
      bindLong(0, limit)
      bindLong(1, offset)
    }

    override fun toString(): String = "OrderHistory.sq:selectPaged"
  }

  private inner class SelectPagedByStatusQuery<out T : Any>(
    public val status: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("OrderEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("OrderEntity", listener = listener)
    }

    /**
     * Binds status, limit and offset to the three placeholders in that order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(717333404,
        """
        |SELECT OrderEntity.orderNo, OrderEntity.status, OrderEntity.totalFen, OrderEntity.payDeadlineMs, OrderEntity.createdAtMs, OrderEntity.lastAccessedAtMs FROM OrderEntity WHERE status = ? ORDER BY lastAccessedAtMs DESC LIMIT ? OFFSET ?
        """.trimMargin(), mapper, 3) {
      bindString(0, status)
      bindLong(1, limit)
      bindLong(2, offset)
    }

    override fun toString(): String = "OrderHistory.sq:selectPagedByStatus"
  }

  private inner class SelectByOrderNoQuery<out T : Any>(
    public val orderNo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("OrderEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("OrderEntity", listener = listener)
    }

    /**
     * Returns every row whose orderNo equals the argument, or no rows if none match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-579098122,
        """SELECT OrderEntity.orderNo, OrderEntity.status, OrderEntity.totalFen, OrderEntity.payDeadlineMs, OrderEntity.createdAtMs, OrderEntity.lastAccessedAtMs FROM OrderEntity WHERE orderNo = ?""",
        mapper, 1) {
      bindString(0, orderNo)
    }

    override fun toString(): String = "OrderHistory.sq:selectByOrderNo"
  }
}
