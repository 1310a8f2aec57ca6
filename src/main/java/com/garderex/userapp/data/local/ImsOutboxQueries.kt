/*
 * Wraps the queries on the ImsOutboxEntity table, where each row is keyed by namespace and
 * requestId and holds a request body plus optional media bytes. The three writers (insert,
 * updateBody, remove) run a statement and then call notifyQueries with the table name. That call
 * reaches every live Query built here, because find, pending and usage all listen on the whole
 * table. Reads come back as Query objects that run their SQL only when executed. Each read maps
 * cursor columns by position into a caller lambda, or into ImsOutboxEntity or Usage.
 */
package com.garderex.userapp.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class ImsOutboxQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun insert(
    namespace: String,
    requestId: String,
    conversationId: String,
    targetId: String,
    path: String,
    intent: String,
    requestBody: String,
    mediaBytes: ByteArray?,
    mimeType: String?,
    createdAt: Long,
  ) {
    // The VALUES list is positional, so the binds must follow the table's column order exactly.
    // Only mediaBytes and mimeType may be bound as null.
    driver.execute(-423715039,
        """INSERT INTO ImsOutboxEntity VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 10) {
          bindString(0, namespace)
          bindString(1, requestId)
          bindString(2, conversationId)
          bindString(3, targetId)
          bindString(4, path)
          bindString(5, intent)
          bindString(6, requestBody)
          bindBytes(7, mediaBytes)
          bindString(8, mimeType)
          bindLong(9, createdAt)
        }
    // The table name is emitted here so that listeners on it re-run. Without it, observers would
    // keep showing stale rows.
    notifyQueries(-423715039) { emit ->
      emit("ImsOutboxEntity")
    }
  }

  public fun updateBody(
    requestBody: String,
    namespace: String,
    requestId: String,
  ) {
    // Only requestBody changes. If no row matches the pair, zero rows are updated and no error is
    // raised.
    driver.execute(-821181837,
        """UPDATE ImsOutboxEntity SET requestBody = ? WHERE namespace = ? AND requestId = ?""",
        3) {
          bindString(0, requestBody)
          bindString(1, namespace)
          bindString(2, requestId)
        }
    notifyQueries(-821181837) { emit ->
      emit("ImsOutboxEntity")
    }
  }

  public fun remove(namespace: String, requestId: String) {
    driver.execute(-174533396,
        """DELETE FROM ImsOutboxEntity WHERE namespace = ? AND requestId = ?""", 2) {
          bindString(0, namespace)
          bindString(1, requestId)
        }
    notifyQueries(-174533396) { emit ->
      emit("ImsOutboxEntity")
    }
  }

  /**
   * The cursor indices 0 to 9 follow the SELECT column order in FindQuery. The !! calls fail on
   * any of those columns that comes back null; only mediaBytes and mimeType are read as nullable.
   */
  public fun <T : Any> find(
    namespace: String,
    requestId: String,
    mapper: (
      namespace: String,
      requestId: String,
      conversationId: String,
      targetId: String,
      path: String,
      intent: String,
      requestBody: String,
      mediaBytes: ByteArray?,
      mimeType: String?,
      createdAt: Long,
    ) -> T,
  ): Query<T> = FindQuery(namespace, requestId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getBytes(7),
      cursor.getString(8),
      cursor.getLong(9)!!
    )
  }

  public fun find(namespace: String, requestId: String): Query<ImsOutboxEntity> = find(namespace,
      requestId) { namespace_, requestId_, conversationId, targetId, path, intent, requestBody, mediaBytes, mimeType, createdAt ->
    ImsOutboxEntity(
      namespace_,
      requestId_,
      conversationId,
      targetId,
      path,
      intent,
      requestBody,
      mediaBytes,
      mimeType,
      createdAt
    )
  }

  /**
   * The listener is registered on the whole table, not on this one row. A write to any request
   * therefore notifies observers of this find.
   */
  private inner class FindQuery<out T : Any>(
    public val namespace: String,
    public val requestId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImsOutboxEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImsOutboxEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1600533471,
        """SELECT ImsOutboxEntity.namespace, ImsOutboxEntity.requestId, ImsOutboxEntity.conversationId, ImsOutboxEntity.targetId, ImsOutboxEntity.path, ImsOutboxEntity.intent, ImsOutboxEntity.requestBody, ImsOutboxEntity.mediaBytes, ImsOutboxEntity.mimeType, ImsOutboxEntity.createdAt FROM ImsOutboxEntity WHERE namespace = ? AND requestId = ?""",
        mapper, 2) {
          bindString(0, namespace)
          bindString(1, requestId)
        }

    override fun toString(): String = "ImsOutbox.sq:find"
  }

  /**
   * Maps columns by position exactly as find does, but runs the ordered, limited SELECT in
   * PendingQuery.
   */
  public fun <T : Any> pending(namespace: String,
      mapper: (
    namespace: String,
    requestId: String,
    conversationId: String,
    targetId: String,
    path: String,
    intent: String,
    requestBody: String,
    mediaBytes: ByteArray?,
    mimeType: String?,
    createdAt: Long,
  ) -> T): Query<T> = PendingQuery(namespace) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getBytes(7),
      cursor.getString(8),
      cursor.getLong(9)!!
    )
  }

  public fun pending(namespace: String): Query<ImsOutboxEntity> = pending(namespace) { namespace_,
      requestId, conversationId, targetId, path, intent, requestBody, mediaBytes, mimeType, createdAt ->
    ImsOutboxEntity(
      namespace_,
      requestId,
      conversationId,
      targetId,
      path,
      intent,
      requestBody,
      mediaBytes,
      mimeType,
      createdAt
    )
  }

  private inner class PendingQuery<out T : Any>(
    public val namespace: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImsOutboxEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImsOutboxEntity", listener = listener)
    }

    /**
     * Rows come oldest createdAt first, and requestId breaks ties. At most 20 are returned: with
     * 25 rows in a namespace the first 20 come back, and after one is removed a re-query reaches
     * the 21st.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1404975663,
        """SELECT ImsOutboxEntity.namespace, ImsOutboxEntity.requestId, ImsOutboxEntity.conversationId, ImsOutboxEntity.targetId, ImsOutboxEntity.path, ImsOutboxEntity.intent, ImsOutboxEntity.requestBody, ImsOutboxEntity.mediaBytes, ImsOutboxEntity.mimeType, ImsOutboxEntity.createdAt FROM ImsOutboxEntity WHERE namespace = ? ORDER BY createdAt, requestId LIMIT 20""",
        mapper, 1) {
          bindString(0, namespace)
        }

    override fun toString(): String = "ImsOutbox.sq:pending"
  }

  /**
   * length(mediaBytes) is null for rows without media, and SUM of nothing is null, so COALESCE
   * turns an empty or media-free table into 0. With three rows holding 100 bytes, 50 bytes and
   * null, the result is rowsCount 3 and bytesCount 150. The sum is read as a Double.
   */
  public fun <T : Any> usage(mapper: (rowsCount: Long, bytesCount: Double) -> T): Query<T> =
      Query(1937208377, arrayOf("ImsOutboxEntity"), driver, "ImsOutbox.sq", "usage",
      """SELECT COUNT(*) AS rowsCount, COALESCE(SUM(length(mediaBytes)), 0) AS bytesCount FROM ImsOutboxEntity""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getDouble(1)!!
    )
  }

  public fun usage(): Query<Usage> = usage { rowsCount, bytesCount ->
    Usage(
      rowsCount,
      bytesCount
    )
  }
}
