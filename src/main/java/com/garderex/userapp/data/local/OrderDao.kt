/*
 * Caches order summaries in the local database, running every query inside withContext on the
 * injected IO dispatcher so callers can suspend from any thread. Reads map generated OrderEntity
 * rows to OrderCacheEntry through the private toEntry extension. Writes pass an entry's six fields
 * in order to the generated upsert query. Both upsert paths run the eviction query in the same
 * transaction as the inserts; updateStatus does not evict.
 */
package com.garderex.userapp.data.local

import com.garderex.userapp.core.util.DispatcherProvider
import kotlinx.coroutines.withContext

/**
 * SQLDelight-backed cache DAO for orders, reading and writing the `order_history` queries of [AppDatabase]
 * on the IO dispatcher. Every write through [upsert] / [upsertAll] runs in a transaction that also evicts
 * least-recently-accessed rows.
 */
class OrderDao(private val database: AppDatabase, private val dispatchers: DispatcherProvider) {
  /**
   * A getter, not a stored field, so each call reads orderHistoryQueries from the database again.
   */
  private val queries get() = database.orderHistoryQueries

  /** Returns up to [limit] cached orders starting at [offset]. */
  suspend fun selectPaged(limit: Long, offset: Long): List<OrderCacheEntry> = withContext(dispatchers.io) {
    queries.selectPaged(limit, offset).executeAsList().map { it.toEntry() }
  }

  /** Returns up to [limit] cached orders with [status] starting at [offset]. */
  suspend fun selectPagedByStatus(status: String, limit: Long, offset: Long): List<OrderCacheEntry> =
    withContext(dispatchers.io) {
      queries.selectPagedByStatus(status, limit, offset).executeAsList().map { it.toEntry() }
    }

  /** Returns the cached order for [orderNo], or null when it has never been cached. */
  suspend fun selectByOrderNo(orderNo: String): OrderCacheEntry? = withContext(dispatchers.io) {
    // SQLDelight's executeAsOneOrNull throws if the query returns more than one row.
    queries.selectByOrderNo(orderNo).executeAsOneOrNull()?.toEntry()
  }

  /** Inserts or replaces the cached order for [entry], then evicts least-recently-accessed rows. */
  suspend fun upsert(entry: OrderCacheEntry) {
    withContext(dispatchers.io) {
      // Insert and eviction commit together; an exception in either rolls both back.
      queries.transaction {
        queries.upsert(
          entry.orderNo,
          entry.status,
          entry.totalFen,
          entry.payDeadlineMs,
          entry.createdAtMs,
          entry.lastAccessedAtMs,
        )
        queries.evictLruOrders()
      }
    }
  }

  /** Inserts or replaces all [entries] in one transaction, then evicts least-recently-accessed rows. */
  suspend fun upsertAll(entries: List<OrderCacheEntry>) {
    // An empty list returns at once, without a dispatcher switch, a transaction or an eviction
    // pass.
    if (entries.isEmpty()) return
    withContext(dispatchers.io) {
      queries.transaction {
        for (entry in entries) {
          queries.upsert(
            entry.orderNo,
            entry.status,
            entry.totalFen,
            entry.payDeadlineMs,
            entry.createdAtMs,
            entry.lastAccessedAtMs,
          )
        }
        // Eviction runs once after the whole batch rather than after each row.
        queries.evictLruOrders()
      }
    }
  }

  /** Sets the cached status of [orderNo] to [status]. */
  suspend fun updateStatus(orderNo: String, status: String) {
    withContext(dispatchers.io) {
      // The status is bound before the order number. Only the status changes; lastAccessedAtMs is
      // not touched and no eviction runs.
      queries.updateStatus(status, orderNo)
    }
  }

  /** Evicts least-recently-accessed cached orders. */
  suspend fun evictLruOrders() {
    withContext(dispatchers.io) {
      queries.evictLruOrders()
    }
  }

  /** Returns the number of cached orders. */
  suspend fun count(): Long = withContext(dispatchers.io) {
    queries.countOrders().executeAsOne()
  }

  /**
   * Fields are passed by position, so their order must match the OrderCacheEntry constructor.
   */
  private fun OrderEntity.toEntry() =
    OrderCacheEntry(
      orderNo,
      status,
      totalFen,
      payDeadlineMs,
      createdAtMs,
      lastAccessedAtMs,
    )
}
