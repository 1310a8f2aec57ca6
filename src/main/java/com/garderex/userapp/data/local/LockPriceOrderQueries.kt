/*
 * Reads and writes cached lock-price order rows in the LockPriceOrderEntity table through a
 * SqlDriver, with transaction support inherited from TransacterImpl. Reads return SQLDelight Query
 * objects whose mappers turn each cursor row into a caller-chosen type or a LockPriceOrderEntity,
 * reading columns by position 0 to 8, so the SELECT column order must match those indexes. Both
 * reads hide rows whose softDeleted is nonzero. Every write runs one statement and then notifies
 * listeners on LockPriceOrderEntity, so live queries re-run after any change.
 */
package com.garderex.userapp.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class LockPriceOrderQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come newest first by createdAtMs; each column is read with !!, so a NULL in any column
   * throws when that row is mapped.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    orderNo: String,
    metalCode: Long,
    lockedPriceFen: Long,
    weightCentigram: Long,
    status: String,
    createdAtMs: Long,
    expiryAtMs: Long,
    softDeleted: Long,
  ) -> T): Query<T> = Query(1_158_277_077, arrayOf("LockPriceOrderEntity"), driver, "LockPriceOrder.sq",
      "selectAll",
      "SELECT LockPriceOrderEntity.id, LockPriceOrderEntity.orderNo, LockPriceOrderEntity.metalCode, LockPriceOrderEntity.lockedPriceFen, LockPriceOrderEntity.weightCentigram, LockPriceOrderEntity.status, LockPriceOrderEntity.createdAtMs, LockPriceOrderEntity.expiryAtMs, LockPriceOrderEntity.softDeleted FROM LockPriceOrderEntity WHERE softDeleted = 0 ORDER BY createdAtMs DESC"
  ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Convenience overload that maps each row straight into LockPriceOrderEntity in column order.
   */
  public fun selectAll(): Query<LockPriceOrderEntity> = selectAll { id, orderNo, metalCode,
      lockedPriceFen, weightCentigram, status, createdAtMs, expiryAtMs, softDeleted ->
    LockPriceOrderEntity(
      id,
      orderNo,
      metalCode,
      lockedPriceFen,
      weightCentigram,
      status,
      createdAtMs,
      expiryAtMs,
      softDeleted
    )
  }

  /**
   * Wraps the arguments in a SelectByMetalQuery so the query can be re-executed with them when
   * listeners fire; there is no ORDER BY, so row order is not defined by this query.
   */
  public fun <T : Any> selectByMetal(
    metalCode: Long,
    status: String,
    mapper: (
      id: Long,
      orderNo: String,
      metalCode: Long,
      lockedPriceFen: Long,
      weightCentigram: Long,
      status: String,
      createdAtMs: Long,
      expiryAtMs: Long,
      softDeleted: Long,
    ) -> T,
  ): Query<T> = SelectByMetalQuery(metalCode, status) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * The trailing underscores keep the lambda parameters from shadowing the outer metalCode and
   * status arguments.
   */
  public fun selectByMetal(metalCode: Long, status: String): Query<LockPriceOrderEntity> =
      selectByMetal(metalCode, status) { id, orderNo, metalCode_, lockedPriceFen, weightCentigram,
      status_, createdAtMs, expiryAtMs, softDeleted ->
    LockPriceOrderEntity(
      id,
      orderNo,
      metalCode_,
      lockedPriceFen,
      weightCentigram,
      status_,
      createdAtMs,
      expiryAtMs,
      softDeleted
    )
  }

  /**
   * INSERT OR REPLACE means a constraint conflict removes the existing row and inserts this one,
   * so every column is overwritten rather than merged; a null id is bound as SQL NULL.
   */
  public fun upsert(
    id: Long?,
    orderNo: String,
    metalCode: Long,
    lockedPriceFen: Long,
    weightCentigram: Long,
    status: String,
    createdAtMs: Long,
    expiryAtMs: Long,
    softDeleted: Long,
  ) {
    driver.execute(-810762657, """
        |INSERT OR REPLACE INTO LockPriceOrderEntity(
        |    id, orderNo, metalCode, lockedPriceFen, weightCentigram,
        |    status, createdAtMs, expiryAtMs, softDeleted
        |) VALUES (
        |    ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?
        |)
        """.trimMargin(), 9) {
          bindLong(0, id)
          bindString(1, orderNo)
          bindLong(2, metalCode)
          bindLong(3, lockedPriceFen)
          bindLong(4, weightCentigram)
          bindString(5, status)
          bindLong(6, createdAtMs)
          bindLong(7, expiryAtMs)
          bindLong(8, softDeleted)
        }
    // Emitting the table name makes every Query listening on LockPriceOrderEntity re-query;
    // without it observers would keep showing stale rows.
    notifyQueries(-810762657) { emit ->
      emit("LockPriceOrderEntity")
    }
  }

  /**
   * Only status changes; an id that matches no row updates nothing but listeners are still
   * notified.
   */
  public fun updateStatus(status: String, id: Long) {
    driver.execute(-1993442485,
        """UPDATE LockPriceOrderEntity SET status = ? WHERE id = ?""", 2) {
          bindString(0, status)
          bindLong(1, id)
        }
    notifyQueries(-1993442485) { emit ->
      emit("LockPriceOrderEntity")
    }
  }

  /**
   * Flags CANCELLED or EXPIRED rows created strictly before thresholdMs, e.g. with 1000 a row at
   * 999 is flagged but one at 1000 is not; the rows stay in the table and are only hidden from the
   * selects.
   */
  public fun softDelete(thresholdMs: Long) {
    driver.execute(-1687180379, """
        |UPDATE LockPriceOrderEntity
        |SET softDeleted = 1
        |WHERE softDeleted = 0
        |  AND status IN ('CANCELLED', 'EXPIRED')
        |  AND createdAtMs < ?
        """.trimMargin(), 1) {
          bindLong(0, thresholdMs)
        }
    notifyQueries(-1687180379) { emit ->
      emit("LockPriceOrderEntity")
    }
  }

  /**
   * Deletes every row, soft-deleted ones included, and binds no parameters.
   */
  public fun clearServerCache() {
    driver.execute(-1957201246, """DELETE FROM LockPriceOrderEntity""", 0)
    notifyQueries(-1957201246) { emit ->
      emit("LockPriceOrderEntity")
    }
  }

  /**
   * Listeners are attached by table name, so a write to any LockPriceOrderEntity row refreshes
   * this query whatever its metalCode.
   */
  private inner class SelectByMetalQuery<out T : Any>(
    public val metalCode: Long,
    public val status: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("LockPriceOrderEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("LockPriceOrderEntity", listener = listener)
    }

    /**
     * Binds metalCode at index 0 and status at index 1, matching the two placeholders, on every
     * execution.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1526202076, """
    |SELECT LockPriceOrderEntity.id, LockPriceOrderEntity.orderNo, LockPriceOrderEntity.metalCode, LockPriceOrderEntity.lockedPriceFen, LockPriceOrderEntity.weightCentigram, LockPriceOrderEntity.status, LockPriceOrderEntity.createdAtMs, LockPriceOrderEntity.expiryAtMs, LockPriceOrderEntity.softDeleted FROM LockPriceOrderEntity
    |WHERE metalCode = ? AND status = ? AND softDeleted = 0
    """.trimMargin(), mapper, 2) {
      bindLong(0, metalCode)
      bindString(1, status)
    }

    override fun toString(): String = "LockPriceOrder.sq:selectByMetal"
  }
}
