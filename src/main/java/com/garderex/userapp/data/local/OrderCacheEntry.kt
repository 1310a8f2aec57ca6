/*
 * Immutable value holding one cached order's status, total, payment deadline and timestamps.
 */
package com.garderex.userapp.data.local

public data class OrderCacheEntry(
  public val orderNo: String,
  public val status: String,
  public val totalFen: Long,
  public val payDeadlineMs: Long,
  public val createdAtMs: Long,
  public val lastAccessedAtMs: Long,
)
