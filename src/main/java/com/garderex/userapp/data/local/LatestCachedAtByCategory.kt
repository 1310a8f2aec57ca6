/*
 * Carries one nullable Long column named MAX as a result row.
 */
package com.garderex.userapp.data.local

public data class LatestCachedAtByCategory(
  public val MAX: Long?,
)
